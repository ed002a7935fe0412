/*
 * Shows a ticket search screen with a search field above a paged list of results, plus a filter
 * dialog that opens from the field. The view model's arguments flow holds the query. Typed text,
 * both clear actions and the dialog write to it through updateArguments, and the field, list and
 * dialog read the collected value. Key shortcuts are caught at the root column. Two focus
 * requesters move focus between the search field and that column on first load, on Ctrl/Cmd+F and
 * after the dialog closes.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.paging.compose.collectAsLazyPagingItems
import com.dortano.compose.util.LocalAccount
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketSearchArguments

@Composable
fun TicketSearchScreen(
    viewModel: TicketSearchViewModel,
    viewTicket: (TicketId) -> Unit,
    navigateBack: () -> Unit,
) {
    // Recomposes the screen whenever the view model publishes new arguments, for example after a
    // change made in the filter dialog.
    val arguments by viewModel.arguments.collectAsState()
    // The field takes the arguments' text only when it is first remembered, so later argument
    // changes made elsewhere do not rewrite the text being edited.
    val searchText = rememberTextFieldState(arguments.text)
    // Whether the filter dialog is open; it is saved, so the dialog stays open across
    // configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }

    // Restarts on each text change and writes the text into the arguments with copy, which keeps
    // filters and sort order. It compares against the view model's current value rather than the
    // collected snapshot, so text that already matches, such as the initial seed, causes no extra
    // update.
    LaunchedEffect(searchText.text) {
        val text = searchText.text.toString()
        val current = viewModel.arguments.value
        if (text != current.text) {
            viewModel.updateArguments(current.copy(text = text))
        }
    }

    // Create a FocusRequester for the search bar
    val searchBarFocusRequester = remember { FocusRequester() }
    val mainFocusRequester = remember { FocusRequester() }
    // This flag is saved so that a recreated screen, for example after rotation, does not pull
    // focus back into the search field.
    var hasRequestedFocus by rememberSaveable { mutableStateOf(false) }

    // Request focus on first load
    LaunchedEffect(Unit) {
        // The first time the screen is shown, the field gets focus for typing. On later entries
        // the root column takes focus instead, so the key shortcuts still receive events.
        if (!hasRequestedFocus) {
            searchBarFocusRequester.requestFocus()
            hasRequestedFocus = true
        } else {
            mainFocusRequester.requestFocus()
        }
    }

    Surface {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown) {
                        // Preview events reach this column before the focused search field. This
                        // lets Escape leave the screen and Ctrl/Cmd+F refocus the field even while
                        // typing, and returning true consumes the key.
                        if (event.key == Key.Escape) {
                            navigateBack()
                            true
                        } else if (event.key == Key.F && (event.isCtrlPressed || event.isMetaPressed)) {
                            // Win/Linux: Ctrl+F, macOS: Cmd+F
                            searchBarFocusRequester.requestFocus()
                            true
                        } else {
                            false
                        }
                    } else {
                        // Key-up events are never consumed, so child composables still receive
                        // them.
                        false
                    }
                }
                .focusRequester(mainFocusRequester)
                .focusable()
        ) {
            // Centers the field and caps its width at 720dp, so it does not stretch edge to edge
            // on wide windows.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(SearchBarDefaults.windowInsets)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                val colors = SearchBarDefaults.colors()
                Surface(
                    modifier = Modifier
                        .widthIn(max = 720.dp)
                        .fillMaxWidth(),
                    shape = SearchBarDefaults.inputFieldShape,
                    color = colors.containerColor,
                    contentColor = contentColorFor(colors.containerColor),
                ) {
                    // Clearing here resets every argument to the defaults, unlike onClearFilters
                    // on the list, which keeps the text and sort order.
                    TicketSearchInputField(
                        textFieldState = searchText,
                        searchArguments = arguments,
                        onBack = navigateBack,
                        onClear = {
                            searchText.clearText()
                            viewModel.updateArguments(TicketSearchArguments())
                        },
                        onShowFilters = { expanded = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(searchBarFocusRequester),
                    )
                }
            }
            val pagingItems = viewModel.pagingData.collectAsLazyPagingItems()
            // The weight gives the list all the height left under the search bar.
            TicketSearchList(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                searchArguments = arguments,
                tickets = pagingItems,
                ticketClickedCallback = { viewTicket(it.id) },
                onClearFilters = { viewModel.updateArguments(searchArgumentsFor(arguments)) }
            )
        }
    }

    if (expanded) {
        // Each change in the dialog is applied at once through updateArguments. Dismissing the
        // dialog moves focus back to the root column, so Escape and Ctrl/Cmd+F keep working after
        // it closes.
        TicketFilterDialog(
            onDismiss = {
                expanded = false
                mainFocusRequester.requestFocus()
            },
            searchArguments = arguments,
            accountCreatedAt = LocalAccount.current.createdAt,
            onChangeSearchArguments = { viewModel.updateArguments(it) },
            categories = viewModel.getSearchHistory().collectAsState(emptyList()).value,
            commodities = viewModel.getLocations().collectAsState(emptyList()).value,
        )
    }
}

/** The search with its filters cleared: only the text and the order stay. */
internal fun searchArgumentsFor(arguments: TicketSearchArguments) =
    TicketSearchArguments(text = arguments.text, sortBy = arguments.sortBy)

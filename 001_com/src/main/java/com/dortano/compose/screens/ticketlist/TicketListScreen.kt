/*
 * Builds the ticket list screen: a top bar whose search pill, status icon and avatar menu only
 * forward to callbacks or view model calls, a thin loading strip, five tabbed paged ticket lists
 * and a new-ticket button. All displayed data comes from view model flows collected as Compose
 * state, and user intent leaves through the screen's lambda parameters or view model methods. The
 * screen keeps its own state for the scanner dialog, the dropdown and the selected tab. It
 * requests focus on entry so the Ctrl+F / Cmd+F handler on the outer column receives key events.
 * Pending navigation events from the view model are turned into the matching view callback and
 * then followed by a call to clearError.
 */
package com.dortano.compose.screens.ticketlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.AppBarWithSearch
import androidx.compose.material3.rememberSearchBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.clear_device_settings
import com.dortano.compose.generated.resources.connection_status
import com.dortano.compose.generated.resources.ic_menu
import com.dortano.compose.generated.resources.ic_search
import com.dortano.compose.generated.resources.log_out
import com.dortano.compose.generated.resources.new_ticket
import com.dortano.compose.generated.resources.scan_barcode
import com.dortano.compose.generated.resources.search_tickets
import com.dortano.compose.generated.resources.start_monitoring
import com.dortano.compose.generated.resources.stop_monitoring
import com.dortano.compose.generated.resources.switch_user
import com.dortano.compose.generated.resources.tab_all
import com.dortano.compose.generated.resources.tab_closed
import com.dortano.compose.generated.resources.tab_held
import com.dortano.compose.generated.resources.tab_open
import com.dortano.compose.generated.resources.tab_today
import com.dortano.compose.generated.resources.menu
import androidx.compose.material3.TextButton
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.BarcodeScannerDialog
import com.dortano.compose.components.TicketList
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.session.localAccountSessionProvider
import com.dortano.compose.status.ConnectionStatus
import com.dortano.core.model.ItemId
import com.dortano.core.model.PackageId
import com.dortano.core.model.Profile
import com.dortano.core.model.TicketId
import com.dortano.core.model.Ticket

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Top-level composable for the ticket list screen. Observes [TicketListViewModel.uiState] and shows
 * a top bar with a search pill, status icon and user menu, a loading bar, the tabbed
 * [DashboardContent] and a button that creates a new ticket.
 */
@Composable
fun TicketListScreen(
    viewModel: TicketListViewModel,
    logout: () -> Unit,
    viewTicket: (TicketId) -> Unit,
    openSearch: () -> Unit,
    viewStatus: () -> Unit,
    viewItem: (ItemId) -> Unit,
    viewPackage: (PackageId) -> Unit,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType,
) {
    val state by viewModel.uiStateFlow.collectAsState()
    // Starts at 0 until the flow first emits, then feeds the status icon's errorCount.
    val ticketCount by viewModel.ticketCount.collectAsState(0)
    // Held with plain remember, so the scanner dialog is closed again whenever this composition is
    // recreated. Both the dropdown item that opens it and the dialog's dismiss callback write to
    // this flag.
    var showBarcodeScanner by remember { mutableStateOf(false) }
    // The scope is tied to this composition and lets click handlers call suspend functions such as
    // railState.expand.
    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so it runs once when the screen enters composition. The preview key handler
    // only gets events while this column holds focus, which needs the focusRequester and focusable
    // modifiers attached below.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    val accountSession = localAccountSessionProvider.current
    // False until the device mode flow emits, because collection starts from null. It is also
    // false when no account session is provided, so the switch-user path can only run when a
    // session exists.
    val isMultiUser = viewModel.deviceMode.collectAsState(null).value == DeviceMode.MULTI_USER &&
            accountSession != null

    // onPreviewKeyEvent sees key events before any child does, so the shortcut works even while a
    // child has focus inside the column.
    Column(
        modifier = Modifier
            // Ctrl+F / Cmd+F opens the search
            .onPreviewKeyEvent { event ->
                val handled =
                    event.type == KeyEventType.KeyDown &&
                            event.key == Key.F &&
                            (event.isCtrlPressed || event.isMetaPressed)
                // Only the key-down of F with Ctrl or Meta counts. Every other event, including
                // the matching key-up, returns false and passes on to the children.
                if (handled) {
                    openSearch()
                }
                // Returning true consumes the event, so children never see the shortcut.
                handled
            }
            .focusRequester(focusRequester)
            .focusable(),
    ) {
        // The input field slot holds a tap target instead of an editable field, so typing never
        // happens in this bar and the search bar state goes unread here.
        AppBarWithSearch(
            state = rememberSearchBarState(),
            inputField = {
                TicketSearchPill(openSearch)
            },
            navigationIcon = {
                if (suiteType == NavigationSuiteType.NavigationDrawer) {
                    // Shown only when the navigation suite is a drawer. Tapping it expands the
                    // rail, which is a suspend call and is therefore launched in the composition
                    // scope.
                    TextButton(
                        onClick = {
                            coroutineScope.launch {
                                railState.expand()
                            }
                        },
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_menu),
                            contentDescription = null,
                        )
                        Text(stringResource(Res.string.menu))
                    }
                }
            },
            actions = {
                UpdateReminderIcon()

                StatusMonitorIcon(
                    state.toConnectionStatus(),
                    onClick = viewStatus,
                    errorCount = ticketCount,
                )

                viewModel.summary.collectAsState(null).value?.let { user ->
                    var showDropdownMenu by remember { mutableStateOf(false) }
                    // This menu appears only after the summary flow emits a non-null profile. The
                    // Box anchors the dropdown to the avatar that opens it.
                    Box {
                        AvatarButton(user) { showDropdownMenu = true }
                        DropdownMenu(
                            expanded = showDropdownMenu,
                            onDismissRequest = { showDropdownMenu = false },
                        ) {
                            // The scan entry is listed only when the scanner reports itself
                            // available, so the dialog can only be reached on such devices.
                            if (viewModel.barcodeScanner.isAvailable) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(Res.string.scan_barcode)) },
                                    onClick = {
                                        showDropdownMenu = false
                                        showBarcodeScanner = true
                                    },
                                )
                            }
                            // Exactly one of stop or start monitoring is offered, chosen by
                            // whether the current state is authenticated.
                            if (state.isAuthenticated) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(Res.string.stop_monitoring)) },
                                    onClick = {
                                        showDropdownMenu = false
                                        viewModel.stopNetworkMonitor()
                                    },
                                )
                            } else {
                                // Like every item here, it closes the menu first and then runs its
                                // action.
                                DropdownMenuItem(
                                    text = { Text(stringResource(Res.string.start_monitoring)) },
                                    onClick = {
                                        showDropdownMenu = false
                                        viewModel.startNetworkMonitor()
                                    },
                                )
                            }
                            // Offered regardless of state; the view model decides what clearing
                            // device settings involves.
                            DropdownMenuItem(
                                text = { Text(stringResource(Res.string.clear_device_settings)) },
                                onClick = {
                                    showDropdownMenu = false
                                    viewModel.clearDeviceSettings()
                                },
                            )
                            // Same destination as tapping the status icon, reached through the
                            // menu.
                            DropdownMenuItem(
                                text = { Text(stringResource(Res.string.connection_status)) },
                                onClick = {
                                    showDropdownMenu = false
                                    viewStatus()
                                },
                            )
                            // Both the label and the action switch on isMultiUser: in multi-user
                            // mode the session is locked, otherwise the logout callback runs.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(
                                            if (isMultiUser) Res.string.switch_user else Res.string.log_out,
                                        ),
                                    )
                                },
                                onClick = {
                                    showDropdownMenu = false
                                    if (isMultiUser) {
                                        accountSession.lockMultiUser()
                                    } else {
                                        logout()
                                    }
                                },
                            )
                        }
                    }
                }
            },
        )

        // The strip keeps a fixed 4dp height whether or not the indicator shows, so the content
        // below does not shift when loading starts or stops.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp),
        ) {
            // The indicator shows only while the derived connection status is LOADING.
            if (state.toConnectionStatus() == ConnectionStatus.LOADING) {
                androidx.compose.material3.LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // All five paging flows are collected at once, whichever tab is selected, so each tab
        // label can show a count. weight(1f) gives the tab area all height left between the top
        // bar and the action button.
        DashboardContent(
            openTickets = viewModel.openTickets.collectAsLazyPagingItems(),
            todayTickets = viewModel.ticketsByLocation.collectAsLazyPagingItems(),
            heldTickets = viewModel.heldTickets.collectAsLazyPagingItems(),
            closedTickets = viewModel.closedTickets.collectAsLazyPagingItems(),
            allTickets = viewModel.allTickets.collectAsLazyPagingItems(),
            onClick = { viewTicket(it.id) },
            modifier = Modifier.weight(1f),
        )

        // A method reference to the view model; this screen does nothing else when a ticket is
        // created.
        ActionButton(
            label = { Text(stringResource(Res.string.new_ticket)) },
            onClick = viewModel::createTicket,
        )
    }

    // Show barcode scanner dialog
    if (showBarcodeScanner) {
        // Placed outside the column so it draws over the whole screen. Dismissing it only resets
        // the flag.
        BarcodeScannerDialog(
            barcodeReader = viewModel.barcodeScanner,
            onDismiss = { showBarcodeScanner = false },
        )
    }

    // Navigate to the target of a pending navigation event, then clear it
    val navigationEvent = state.navigationEvent
    // Keyed on the event value, so the effect restarts whenever a different event arrives. It does
    // nothing while the event is null.
    LaunchedEffect(navigationEvent) {
        if (navigationEvent != null) {
            // The when covers the three event types, each mapped to its matching view callback.
            when (navigationEvent) {
                is NavigationEvent.TicketEvent -> viewTicket(navigationEvent.ticketId)
                is NavigationEvent.ItemEvent -> viewItem(navigationEvent.itemId)
                is NavigationEvent.PackageEvent -> viewPackage(navigationEvent.packageId)
            }
            // Runs only after the navigation callback has been invoked for a non-null event.
            viewModel.clearError()
        }
    }
}

// ---------------------------------------------------------------------------
// Search pill (top-bar embedded input field)
// ---------------------------------------------------------------------------

/** Search pill shown in the AppBarWithSearch input field. Taps invoke [onClick]. */
@Composable
private fun TicketSearchPill(onClick: () -> Unit) {
    // One string serves as the visible text and as the accessibility click label.
    val label = stringResource(Res.string.search_tickets)
    // Its height matches the standard search input height so the pill fills the app bar's input
    // slot. The whole row is the click target.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SearchBarDefaults.InputFieldHeight)
                .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(Res.drawable.ic_search),
            contentDescription = null,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ---------------------------------------------------------------------------
// Dashboard content: tabbed paging list
// ---------------------------------------------------------------------------

/**
 * Multi-tab ticket list with five tabs (Open, Today, Held, Closed, All) each backed by a
 * [LazyPagingItems] source. The minimum tab width grows with the available width, and the
 * selected tab's items are listed in an [ExpandableRow].
 */
@Suppress("LongParameterList")
@Composable
private fun DashboardContent(
    openTickets: LazyPagingItems<Ticket>,
    todayTickets: LazyPagingItems<Ticket>,
    heldTickets: LazyPagingItems<Ticket>,
    closedTickets: LazyPagingItems<Ticket>,
    allTickets: LazyPagingItems<Ticket>,
    onClick: (Ticket) -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize applies inside the caller's modifier, which in this screen already carries a
    // weight.
    Column(modifier = modifier.fillMaxSize()) {
        // Tab state saved across config changes
        var tabIndex by rememberSaveable { mutableIntStateOf(0) }

        // Each count is the paging list's current itemCount, so it can change as more pages load.
        // The All tab shows no count. The order of this list must match the index mapping below.
        val tabs = listOf(
            stringResource(Res.string.tab_open, openTickets.itemCount),
            stringResource(Res.string.tab_today, todayTickets.itemCount),
            stringResource(Res.string.tab_held, heldTickets.itemCount),
            stringResource(Res.string.tab_closed, closedTickets.itemCount),
            stringResource(Res.string.tab_all),
        )

        // The minimum tab width is the larger of the default minimum and a fifth of the available
        // width. At 600dp wide, 120dp beats the 90dp default and the five tabs fill the row. At
        // 360dp, 72dp loses to 90dp and the row scrolls.
        BoxWithConstraints {
            // BoxWithConstraints provides maxWidth for tab sizing
            PrimaryScrollableTabRow(
                selectedTabIndex = tabIndex,
                modifier = Modifier.fillMaxWidth(),
                edgePadding = 0.dp,
                minTabWidth = max(
                    TabRowDefaults.ScrollableTabRowMinTabWidth,
                    maxWidth / 5,
                ),
            ) {
                // Tab indices come from list positions, so index 0 is Open and index 4 is All.
                // Tapping a tab only updates the saved index.
                tabs.forEachIndexed { index, label ->
                    Tab(
                        selected = tabIndex == index,
                        onClick = { tabIndex = index },
                        text = {
                            Text(
                                text = label,
                                maxLines = 1,
                            )
                        },
                    )
                }
            }
        }

        // Display the selected tab's paging items
        val tickets =
            when (tabIndex) {
                // Indices 0 to 4 line up with the label list above, which keeps the error branch
                // out of reach. Adding or reordering a tab needs both places changed together.
                0 -> openTickets
                1 -> todayTickets
                2 -> heldTickets
                3 -> closedTickets
                4 -> allTickets
                else -> error("Invalid tab index")
            }

        // Switching tabs swaps the paging source given to the list, while every other source keeps
        // its own loaded state.
        TicketList(
            tickets = tickets,
            onTicketClicked = onClick,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** Round avatar button showing the upper-cased first letter of the user's name. */
@Composable
fun AvatarButton(user: Profile, onClick: () -> Unit) {
    // Shows the first character of the profile name in upper case, so a name "ana" gives "A".
    IconButton(onClick = onClick) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.secondary),
        ) {
            // An empty name has no first character, so the text falls back to an empty string and
            // the button shows only the colored circle.
            Text(
                text = user.name.firstOrNull()?.toString()?.uppercase() ?: "",
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSecondary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
            )
        }
    }
}

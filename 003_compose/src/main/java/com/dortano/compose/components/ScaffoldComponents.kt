/*
 * Builds the page frame used across the app and fits it to the window width. scaffold wraps every
 * page in a modal drawer that lists each ToplevelPage and navigates through LocalNavigateTo. It
 * then reads LocalWindowSizeClass and picks either a compact layout (top bar, bottom bar, floating
 * button) or a wider layout (navigation rail at the side, with the floating button in the rail
 * header). Both layouts get the same movable content and an open-drawer callback, so the drawer
 * state and coroutine scope created in scaffold serve the menu buttons of either layout.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.LocalWindowSizeClass
import com.dortano.core.navigation.main.ToplevelPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null title hides the top app bar. A non-null onNavigationClick turns the bar's leading icon
 * into a back arrow. A non-null navigation adds a bottom app bar. drawerGesturesEnabled only
 * reaches the wider layout, and true leaves out its navigation rail.
 */
@Composable
fun scaffold(
    title: String?,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    fab: @Composable (Boolean) -> Unit = {},
    onNavigationClick: (() -> Unit)? = null,
    drawerGesturesEnabled: Boolean = false,
    navigation: (@Composable RowScope.() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Keeps the content's state when switching between the compact and the wider layout
    val movableContent = remember(content) { movableContentOf(content) }
    // Read during composition, so a change of width class recomposes this function and switches
    // layouts, and movableContent carries the page across.
    val windowSizeClass = LocalWindowSizeClass.current
    // Drawer animations launched in this scope are cancelled when scaffold leaves the composition.
    val scope = rememberCoroutineScope()
    // One drawer state per scaffold, starting closed. It is driven by the drawer items and by both
    // layouts' menu buttons.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

    // gesturesEnabled follows drawerState.isOpen, so the drawer can be swiped shut but can only be
    // opened through a menu button.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // When no entry equals this value, no drawer item is marked selected.
                val currentPage = LocalCurrentPage.current
                val navigate = LocalNavigateTo.current
                // entries gives the enum constants in declaration order, and each label shows the
                // constant's name unchanged. A click navigates first and then starts closing the
                // drawer without waiting.
                ToplevelPage.entries.forEach { entry ->
                    NavigationDrawerItem(
                        label = { Text(entry.name) },
                        selected = entry == currentPage,
                        onClick = {
                            navigate(entry)
                            launchCloseDrawer(scope, drawerState)
                        },
                    )
                }
            }
        },
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        content = {
            if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                // Compact width: the drawer opens from the top bar's menu icon.
                smallDeviceScaffoldContent(
                    title,
                    snackbarHostState,
                    fab,
                    onNavigationClick,
                    { launchOpenDrawer(scope, drawerState) },
                    navigation,
                    actions,
                    movableContent,
                )
            } else {
                // Wider widths: the drawer opens from the rail's menu button.
                mediumDeviceScaffoldContent(
                    title,
                    snackbarHostState,
                    fab,
                    onNavigationClick,
                    { launchOpenDrawer(scope, drawerState) },
                    drawerGesturesEnabled,
                    navigation,
                    actions,
                    movableContent,
                )
            }
        },
    )
}

/**
 * Uses the Scaffold slots directly, and fab receives true here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun smallDeviceScaffoldContent(
    title: String?,
    snackbarHostState: SnackbarHostState,
    fab: @Composable (Boolean) -> Unit,
    onNavigationClick: (() -> Unit)?,
    onMenuClick: () -> Unit,
    navigation: (@Composable RowScope.() -> Unit)?,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    Scaffold(
        topBar = {
            if (title != null) {
                // The menu icon exists only inside this bar, so with a null title this layout
                // offers no way to open the drawer.
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        if (onNavigationClick != null) {
                            // The back arrow takes precedence, so setting onNavigationClick
                            // replaces the drawer's menu icon.
                            IconButton(onClick = onNavigationClick) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                            }
                        } else {
                            IconButton(onClick = onMenuClick) {
                                Icon(Icons.Filled.Menu, contentDescription = null)
                            }
                        }
                    },
                    actions = actions,
                )
            }
        },
        bottomBar = {
            if (navigation != null) {
                // BottomAppBar supplies the RowScope receiver that navigation needs.
                BottomAppBar {
                    navigation()
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = { fab(true) },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
        ) {
            // The Box padded by innerPadding keeps content clear of the bars. Consuming the same
            // insets stops inset-aware children from adding them a second time.
            content()
        }
    }
}

/**
 * Here the Scaffold only hosts the snackbar. Rail, top bar, content and bottom bar are placed by
 * hand in a Row and Column, and fab is shown only in the rail header, receiving false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun mediumDeviceScaffoldContent(
    title: String?,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    fab: @Composable (Boolean) -> Unit,
    onNavigationClick: (() -> Unit)?,
    onMenuClick: () -> Unit,
    drawerGesturesEnabled: Boolean,
    navigation: (@Composable RowScope.() -> Unit)?,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // Read once here and passed to the rail, which highlights the matching item.
    val currentPage = LocalCurrentPage.current

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
        ) {
            // When true, the rail is omitted, and with it the menu button and the floating button.
            if (!drawerGesturesEnabled) {
                navRailContent(
                    currentPage,
                    fab,
                    onMenuClick,
                )
            }
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                // This top bar spans only the column beside the rail. Without onNavigationClick
                // its leading slot stays empty, because the menu button lives in the rail.
                if (title != null) {
                    TopAppBar(
                        title = { Text(title) },
                        navigationIcon = {
                            if (onNavigationClick != null) {
                                IconButton(onClick = onNavigationClick) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                                }
                            }
                        },
                        actions = actions,
                    )
                }

                // weight(1f) gives content all height left after the top and bottom bars, which
                // keeps the bottom bar at the column's foot.
                Box(
                    modifier = Modifier.weight(1f),
                ) {
                    content()
                }

                // The bottom bar sits under the content column only, not under the rail.
                if (navigation != null) {
                    BottomAppBar {
                        navigation()
                    }
                }
            }
        }
    }
}

/**
 * The header holds the menu button and the floating button, followed by one item per ToplevelPage.
 * A null page leaves every item unselected.
 */
@Composable
private fun navRailContent(
    page: ToplevelPage?,
    fab: @Composable (Boolean) -> Unit,
    onMenuClick: () -> Unit,
) {
    val navigate = LocalNavigateTo.current
    // Tinted as a surface at 3.dp tonal elevation, so the rail stands apart from the page
    // background.
    NavigationRail(
        containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp),
        header = {
            Column(
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconButton(onClick = onMenuClick) {
                    Icon(Icons.Filled.Menu, contentDescription = null)
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The fixed 52.dp height reserves the same space whatever fab draws, so the rail
                // items start at the same offset on every page.
                Box(
                    modifier = Modifier.height(52.dp),
                ) {
                    fab(false)
                }
            }
        },
        content = {
            NavRailHost {
                // Items have an empty icon and show only the entry name. A click navigates
                // directly, with no drawer involved.
                ToplevelPage.entries.forEach { entry ->
                    NavigationRailItem(
                        selected = entry == page,
                        onClick = { navigate(entry) },
                        icon = {},
                        label = { Text(entry.name) },
                    )
                }
            }
        },
    )
}

/**
 * Returns at once, while open() suspends inside the launched coroutine until the drawer animation
 * ends.
 */
private fun launchOpenDrawer(scope: CoroutineScope, state: DrawerState) {
    scope.launch { state.open() }
}

/**
 * Same pattern for closing, used right after a drawer item has navigated.
 */
private fun launchCloseDrawer(scope: CoroutineScope, state: DrawerState) {
    scope.launch { state.close() }
}

package com.dortano.compose.components

import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalWideNavigationRail
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRail
import androidx.compose.material3.WideNavigationRailItemDefaults
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.WideNavigationRailValue
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteItem
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldLayout
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.location
import com.dortano.compose.navigation.Navigator
import com.dortano.compose.util.LocalWindowInfo
import com.dortano.compose.util.scrollbarStyle
import com.dortano.core.model.Location
import com.dortano.core.model.LocationId
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Creates the main [Scaffold] for the app.
 *
 * This scaffold is mainly used for displaying a snackbar and the navigation suite.
 *
 * The navigation suite is hidden while the current route is fullscreen.
 *
 * @param suiteType The type of navigation suite to display.
 * @param railState The state of the wide navigation rail.
 * @param snackbarHostState The state of the snackbar host.
 * @param isAdmin If the user is an admin.
 * @param cashDrawerEnabled If the location has a cash drawer.
 * @param locations The locations that can be picked.
 * @param selectedLocation The currently selected location.
 * @param onLocationSelected Called when a location is picked.
 * @param navigator The navigator used by the navigation items.
 * @param content The content to show in the main content area.
 */
@Composable
fun MyScaffold(
    suiteType: NavigationSuiteType,
    railState: WideNavigationRailState,
    snackbarHostState: SnackbarHostState,
    isAdmin: Boolean,
    cashDrawerEnabled: Boolean,
    locations: List<Location>,
    selectedLocation: Location?,
    onLocationSelected: (LocationId) -> Unit,
    navigator: Navigator,
    content: @Composable () -> Unit,
) {
    val currentRoute = navigator.currentState.route
    // While this is true, FullscreenEffect is composed, the navigation suite is hidden and
    // keyboard padding is skipped.
    val fullscreen = navigator.currentState.configurationType.isFullscreen()
    if (fullscreen) {
        FullscreenEffect()
    }

    // Auto expand or collapse the rail based on the window size
    val windowInfo = LocalWindowInfo.current
    // Reruns only when the size class changes, so a manual expand or collapse holds until the
    // window crosses a breakpoint. On large-width, medium-height windows the rail opens. Elsewhere
    // it collapses, which in drawer mode means hidden.
    LaunchedEffect(windowInfo.windowSizeClass) {
        if (windowInfo.windowSizeClass.isAtLeastBreakpoint(
                widthDpBreakpoint = WindowSizeClass.WIDTH_DP_LARGE_LOWER_BOUND,
                heightDpBreakpoint = WindowSizeClass.HEIGHT_DP_MEDIUM_LOWER_BOUND,
            )
        ) {
            railState.expand()
        } else {
            railState.collapse()
        }
    }

    // Tied to this composition. A pending expand or collapse is cancelled if MyScaffold leaves it.
    val scope = rememberCoroutineScope()

    MyScaffoldImpl(
        showNavigationSuite = !fullscreen,
        suiteType = suiteType,
        locationPicker = {
            if (locations.size > 1 && selectedLocation != null && suiteType != NavigationSuiteType.WideNavigationRailCollapsed) {
                // Shown only when there is more than one location to choose from and a selection
                // exists. It is left out of the collapsed rail.
                LocationPicker(
                    locations = locations,
                    selectedLocation = selectedLocation,
                    onLocationSelected = onLocationSelected,
                )
            }
        },
        primaryActionContent = {
            if (suiteType == NavigationSuiteType.NavigationDrawer) {
                // The drawer's close button collapses railState, which hides the drawer.
                IconButton(
                    onClick = {
                        scope.launch {
                            railState.collapse()
                        }
                    },
                    modifier = Modifier.padding(start = 20.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                    )
                }
            } else if (suiteType == NavigationSuiteType.WideNavigationRailCollapsed) {
                // Expanding railState makes calculateSuiteType return WideNavigationRailExpanded,
                // which swaps in the expanded rail.
                IconButton(
                    onClick = {
                        scope.launch {
                            railState.expand()
                        }
                    },
                    modifier = Modifier.padding(start = 20.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Menu,
                        contentDescription = null,
                    )
                }
            } else if (suiteType == NavigationSuiteType.WideNavigationRailExpanded) {
                // Collapsing returns the suite to WideNavigationRailCollapsed.
                IconButton(
                    onClick = {
                        scope.launch {
                            railState.collapse()
                        }
                    },
                    modifier = Modifier.padding(start = 20.dp),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                    )
                }
            }
        },
        navigationItems = {
            // Only the important items are shown while the rail is collapsed
            val showTitles = suiteType != NavigationSuiteType.WideNavigationRailCollapsed

            for (item in getNavigationItems()) {
                // Collapsed rails show only important items. Admin-only items also need isAdmin,
                // and cash drawer items need cashDrawerEnabled.
                if ((item.important || showTitles) &&
                    (!item.requiresAdmin || isAdmin) &&
                    (!item.requiresCashDrawer || cashDrawerEnabled)
                ) {
                    // An item counts as selected only when the current route equals its action.
                    val selected = currentRoute == item.action
                    NavigationSuiteItem(
                        navigationSuiteType = if (suiteType == NavigationSuiteType.NavigationDrawer) {
                            NavigationSuiteType.WideNavigationRailExpanded
                        } else {
                            suiteType
                        },
                        icon = {
                            Icon(
                                painter = painterResource(
                                    if (selected) item.activeIcon else item.inactiveIcon,
                                ),
                                contentDescription = null,
                            )
                        },
                        label = { Text(stringResource(item.titleRes)) },
                        selected = selected,
                        colors = WideNavigationRailItemDefaults.colors(
                            selectedTextColor = if (railState.currentValue == WideNavigationRailValue.Expanded) {
                                // The label sits on the indicator while the rail is expanded
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                // When the rail is not expanded, the label is drawn outside the
                                // indicator, so it uses the plain secondary color.
                                MaterialTheme.colorScheme.secondary
                            },
                        ),

                        // Custom OnClick: Collapse the navigation drawer after selecting an item
                        onClick = {
                            navigator.navigate(item.action)
                            if (suiteType == NavigationSuiteType.NavigationDrawer) {
                                // Only the drawer closes after navigating. Both rails stay as they
                                // are.
                                scope.launch {
                                    railState.collapse()
                                }
                            }
                        },
                    )
                }
            }
        },
        railState = railState,
        content = {
            Scaffold(
                snackbarHost = {
                    SnackbarHost(snackbarHostState)
                },
            ) { paddingValues ->
                Box(
                    modifier =
                    Modifier
                        .padding(paddingValues)
                        .consumeWindowInsets(paddingValues)
                        // If the route is fullscreen, then the keyboard should not add any padding.
                        .let {
                            // Fullscreen routes get no keyboard padding, so the keyboard overlays
                            // them instead of shrinking them. On other routes, the Scaffold
                            // padding has already been consumed above, so imePadding adds only the
                            // part of the keyboard that extends beyond it.
                            if (fullscreen) {
                                it
                            } else {
                                it.imePadding()
                            }
                        },
                ) {
                    content()
                }
            }
        },
    )
}

@Composable
private fun MyScaffoldImpl(
    showNavigationSuite: Boolean,
    primaryActionContent: @Composable () -> Unit,
    suiteType: NavigationSuiteType,
    locationPicker: @Composable () -> Unit,
    navigationItems: @Composable () -> Unit,
    railState: WideNavigationRailState,
    content: @Composable () -> Unit,
) {
    // When the suite is hidden, both the navigation suite and the header are empty, so the content
    // gets the whole area.
    NavigationSuiteScaffoldLayout(
        navigationSuite = {
            if (showNavigationSuite) {
                CustomNavigationSuite(
                    suiteType = suiteType,
                    primaryActionContent = primaryActionContent,
                    railState = railState,
                ) {
                    Box {
                        val scrollState = rememberScrollState()
                        // The column is at least 220 dp wide and scrolls when the items don't fit.
                        // The scrollbar overlays its end edge inside the Box.
                        Column(
                            modifier =
                            Modifier
                                .widthIn(min = 220.dp)
                                .verticalScroll(scrollState),
                        ) {
                            locationPicker()

                            navigationItems()

                            // Leaves 48 dp of scrollable space below the last item.
                            Spacer(modifier = Modifier.height(48.dp))
                        }
                        // Scrollbar at the end edge of the navigation items
                        VerticalScrollbar(
                            adapter = rememberScrollbarAdapter(scrollState),
                            style = scrollbarStyle(),
                            modifier = Modifier.align(Alignment.CenterEnd),
                        )
                    }
                }
            }
        },
        navigationSuiteType = suiteType,
        primaryActionContent = if (showNavigationSuite) primaryActionContent else { {} },
        content = content,
    )
}

/**
 * Creates a custom navigation suite using the provided suite type and content.
 *
 * @param suiteType the type of navigation suite to display (e.g., Drawer, Expanded, or Collapsed)
 * @param primaryActionContent the composable content to display in the header area
 * @param railState the state of the wide navigation rail (expanded or collapsed)
 * @param content the composable content to display within the navigation suite
 */
@Composable
private fun CustomNavigationSuite(
    suiteType: NavigationSuiteType,
    primaryActionContent: @Composable (() -> Unit),
    railState: WideNavigationRailState,
    content: @Composable (() -> Unit),
) {
    // Keyed on content, so a new lambda gives new movable content. While the same content is kept,
    // switching between the three rail variants moves the item column along with its remembered
    // state, such as the scroll position, instead of recreating it.
    val movableContent = remember(content) { movableContentOf(content) }
    when (suiteType) {
        NavigationSuiteType.WideNavigationRailExpanded -> {
            // This rail uses its own state, fixed at Expanded, rather than railState. railState
            // only decides, through calculateSuiteType, whether this branch or the collapsed one
            // is composed.
            WideNavigationRail(
                state = rememberWideNavigationRailState(WideNavigationRailValue.Expanded),
                header = primaryActionContent,
                content = movableContent,
            )
        }
        NavigationSuiteType.WideNavigationRailCollapsed -> {
            WideNavigationRail(
                header = primaryActionContent,
                content = movableContent,
            )
        }
        NavigationSuiteType.NavigationDrawer -> {
            // Only the drawer is driven by railState. With hideOnCollapse, collapsing railState
            // hides the drawer completely.
            ModalWideNavigationRail(
                state = railState,
                hideOnCollapse = true,
                header = primaryActionContent,
                content = movableContent,
            )
        }
    }
}

@Composable
private fun LocationPicker(
    locations: List<Location>,
    selectedLocation: Location?,
    onLocationSelected: (LocationId) -> Unit,
) {
    // Only the picked location's id is passed on, not the Location itself.
    DropdownField(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        selected = selectedLocation,
        options = locations,
        label = stringResource(Res.string.location),
        itemLabel = { it.name },
        onSelected = { onLocationSelected(it.id) },
    )
}

/**
 * Picks the navigation suite type from the window size, the posture and the rail state. The result
 * is meant to be passed back into MyScaffold together with the same railState.
 */
@Composable
fun calculateSuiteType(railState: WideNavigationRailState): NavigationSuiteType {
    val windowInfo = LocalWindowInfo.current

    // Calculate the suite type once per window info and state update
    return remember(railState.currentValue, windowInfo) {
        when {
            // A tabletop posture always gets the drawer, whatever the size. Otherwise a window at
            // least medium in both width and height gets a wide rail that mirrors railState.
            // Anything smaller gets the drawer.
            !windowInfo.windowPosture.isTabletop &&
                windowInfo.windowSizeClass.isAtLeastBreakpoint(
                    widthDpBreakpoint = WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND,
                    heightDpBreakpoint = WindowSizeClass.HEIGHT_DP_MEDIUM_LOWER_BOUND,
                )
            -> {
                @Suppress("KotlinConstantConditions")
                if (railState.currentValue == WideNavigationRailValue.Expanded) {
                    NavigationSuiteType.WideNavigationRailExpanded
                } else {
                    NavigationSuiteType.WideNavigationRailCollapsed
                }
            }
            else -> NavigationSuiteType.NavigationDrawer
        }
    }
}

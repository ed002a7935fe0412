/*
 * Defines the fixed, ordered set of eight navigation destinations and hands them out through a
 * single accessor. Each entry pairs an active and an inactive icon with a title string and a
 * route. Only three entries set a requirement flag: Cash Drawer needs the cash drawer, Inventory
 * needs sales, and Admin needs admin. Every entry keeps important at its default of true. The
 * Reports entry uses the same drawable for both icon states, so its icon looks the same whether or
 * not it is selected.
 */
package com.dortano.compose.components

import com.dortano.compose.generated.resources.Account
import com.dortano.compose.generated.resources.AccountOutline
import com.dortano.compose.generated.resources.CashDrawerFilled
import com.dortano.compose.generated.resources.CashDrawerOutline
import com.dortano.compose.generated.resources.InventoryFilled
import com.dortano.compose.generated.resources.InventoryOutline
import com.dortano.compose.generated.resources.ListAlt
import com.dortano.compose.generated.resources.ListAltOutline
import com.dortano.compose.generated.resources.PriceListFilled
import com.dortano.compose.generated.resources.PriceListOutline
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.admin_main
import com.dortano.compose.generated.resources.cd_title
import com.dortano.compose.generated.resources.customer_tab
import com.dortano.compose.generated.resources.imgvec_graphs
import com.dortano.compose.generated.resources.imgvec_settings_app
import com.dortano.compose.generated.resources.inventory_main
import com.dortano.compose.generated.resources.prices_main
import com.dortano.compose.generated.resources.report_title
import com.dortano.compose.generated.resources.settings
import com.dortano.compose.generated.resources.settings_outlined
import com.dortano.compose.generated.resources.snippet_folder
import com.dortano.compose.generated.resources.ticket_main
import com.dortano.compose.navigation.Route

/**
 * Entries appear in the order they are written here, so reordering them changes the order callers
 * get. As a top-level val, the array is built once when the file's class is first loaded, and
 * after that it is shared.
 */
private val navigationItems = arrayOf(
    NavigationItem(
        activeIcon = Res.drawable.ListAlt,
        inactiveIcon = Res.drawable.ListAltOutline,
        titleRes = Res.string.ticket_main,
        action = Route.TicketList
    ),
    NavigationItem(
        activeIcon = Res.drawable.Account,
        inactiveIcon = Res.drawable.AccountOutline,
        titleRes = Res.string.customer_tab,
        action = Route.CustomerSearch
    ),
    NavigationItem(
        activeIcon = Res.drawable.PriceListFilled,
        inactiveIcon = Res.drawable.PriceListOutline,
        titleRes = Res.string.prices_main,
        action = Route.Prices
    ),
    NavigationItem(
        activeIcon = Res.drawable.CashDrawerFilled,
        inactiveIcon = Res.drawable.CashDrawerOutline,
        titleRes = Res.string.cd_title,
        action = Route.CashDrawer,
        requiresCashDrawer = true
    ),
    NavigationItem(
        activeIcon = Res.drawable.InventoryFilled,
        inactiveIcon = Res.drawable.InventoryOutline,
        titleRes = Res.string.inventory_main,
        action = Route.Inventory,
        requiresSales = true
    ),
    NavigationItem(
        activeIcon = Res.drawable.imgvec_graphs,
        inactiveIcon = Res.drawable.imgvec_graphs,
        titleRes = Res.string.report_title,
        action = Route.Reports
    ),
    NavigationItem(
        activeIcon = Res.drawable.settings,
        inactiveIcon = Res.drawable.settings_outlined,
        titleRes = Res.string.admin_main,
        action = Route.Admin,
        requiresAdmin = true
    ),
    NavigationItem(
        activeIcon = Res.drawable.imgvec_settings_app,
        inactiveIcon = Res.drawable.snippet_folder,
        titleRes = Res.string.settings,
        action = Route.Settings
    ),
)

/**
 * Returns the same array instance on every call, not a copy. Because Kotlin arrays are mutable, a
 * caller that assigns into it changes what every later caller sees.
 */
internal fun getNavigationItems() = navigationItems

/*
 * Builds the signed-in user interface: it collects the account, profile, locations and selected
 * location from the account view model, shows the first queued message as a snackbar, and wraps
 * every screen in the main scaffold. Inside the scaffold, RouteDisplay gets one entry per route
 * type, and each entry creates that screen's view model and connects its callbacks to the
 * navigator's push, pop and navigate. Screens pass results back through two shared holders.
 * returnValues is keyed by the opener route's toString(); outboundPick carries picks back to a
 * shipment. In both, the picker writes the value and pops first. The opener then reads and clears
 * the value in a LaunchedEffect keyed on it, so each value is applied only once.
 */
package com.dortano.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation3.ui.NavDisplay
import com.dortano.compose.app.AppGraph
import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.components.MyScaffold
import com.dortano.compose.components.WhatsNewDialog
import com.dortano.compose.components.calculateSuiteType
import com.dortano.compose.navigation.CameraReturnValue
import com.dortano.compose.navigation.Route
import com.dortano.compose.screens.buyerselect.BuyerSelectScreen
import com.dortano.compose.screens.cashdrawer.CashDrawerScreen
import com.dortano.compose.screens.scalesettings.ScaleSettingsScreen
import com.dortano.compose.screens.camera.CameraScreen
import com.dortano.compose.screens.camera.CameraViewModel
import com.dortano.compose.screens.cameras.CameraListViewModel
import com.dortano.compose.screens.cameras.IPCameraListScreen
import com.dortano.compose.screens.categorylist.CategoryListScreen
import com.dortano.compose.screens.itemeditor.ItemEditScreen
import com.dortano.compose.screens.itemeditor.ItemEditViewModel
import com.dortano.compose.screens.flow.ItemMoveScreen
import com.dortano.compose.screens.flow.ItemMoveViewModel
import com.dortano.compose.screens.picture.PictureScreen
import com.dortano.compose.screens.status.FailedChangesScreen
import com.dortano.compose.screens.status.PendingChangesScreen
import com.dortano.compose.screens.status.StatusScreen
import com.dortano.compose.screens.ticket.TicketScreen
import com.dortano.compose.screens.ticket.TicketViewModel
import com.dortano.compose.screens.ticketlist.TicketListScreen
import com.dortano.compose.session.ui.DeviceSettingsScreen
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.Permission
import com.dortano.core.model.VehicleId
import dev.zacsweers.metrox.viewmodel.assistedMetroViewModel
import dev.zacsweers.metrox.viewmodel.metroViewModel
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableStateOf
import com.dortano.compose.screens.buyeredit.BuyerEditScreen
import com.dortano.compose.screens.buyeredit.BuyerEditViewModel
import com.dortano.compose.screens.buyerview.BuyerViewModel
import com.dortano.compose.screens.buyerview.BuyerViewScreen
import com.dortano.compose.screens.carrieredit.CarrierEditScreen
import com.dortano.compose.screens.carrieredit.CarrierEditViewModel
import com.dortano.compose.screens.carrierview.CarrierViewScreen
import com.dortano.compose.screens.carrierview.DetailViewModel
import com.dortano.compose.screens.packageselect.PackageSelectScreen
import com.dortano.compose.screens.packageeditor.PackageEditorFrame
import com.dortano.compose.screens.packageeditor.PackageEditorViewModel
import com.dortano.compose.screens.paging.Display
import com.dortano.compose.screens.shipment.ShipmentScreen
import com.dortano.compose.screens.shipment.ShipmentViewModel
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.PackageId
import androidx.compose.runtime.CompositionLocalProvider
import com.dortano.compose.screens.category.CategoryEditViewModel
import com.dortano.compose.screens.category.CategoryScreen
import com.dortano.compose.screens.commodity.CommodityEditViewModel
import com.dortano.compose.screens.commodity.CommodityScreen
import com.dortano.compose.screens.commodityinventory.CommodityInventoryScreen
import com.dortano.compose.screens.commodityinventory.CommodityInventoryViewModel
import com.dortano.compose.screens.commoditylist.CommodityListScreen
import com.dortano.compose.screens.inventory.InventoryScreen
import com.dortano.compose.screens.prices.PricesScreen
import com.dortano.compose.screens.pricevariables.PriceVariablesScreen
import com.dortano.compose.screens.quickwordsettings.QuickWordSettingsScreen
import com.dortano.compose.screens.reconcile.CheckoutViewModel
import com.dortano.compose.screens.reconcile.ReconcileScreen
import com.dortano.compose.util.LocalAccount
import com.dortano.compose.screens.accountsettings.AccountSettingsScreen
import com.dortano.compose.screens.admin.AdminScreen
import com.dortano.compose.screens.cameraSettings.CameraSettingsScreen
import com.dortano.compose.screens.dailycashsummary.DailyCashSummaryScreen
import com.dortano.compose.screens.ipcameraedit.CameraSettingsViewModel
import com.dortano.compose.screens.ipcameraedit.IPCameraEditScreen
import com.dortano.compose.screens.location.LocationEditViewModel
import com.dortano.compose.screens.location.LocationScreen
import com.dortano.compose.screens.locationlist.LocationListScreen
import com.dortano.compose.screens.printersettings.PrinterSettingsScreen
import com.dortano.compose.screens.reports.ReportsScreen
import com.dortano.compose.screens.settings.SettingsScreen
import com.dortano.compose.screens.settings.SettingsViewModel
import com.dortano.compose.screens.users.UserListScreen
import com.dortano.compose.screens.usersettings.RegistrationViewModel
import com.dortano.compose.screens.usersettings.UserSettingsScreen
import com.dortano.core.model.UserId
import androidx.lifecycle.SavedStateHandle
import com.dortano.compose.screens.customeredit.CustomerEditScreen
import com.dortano.compose.screens.customeredit.CustomerEditViewModel
import com.dortano.compose.screens.customerlist.CustomerListViewModel
import com.dortano.compose.screens.customerlist.VehicleSelectScreen
import com.dortano.compose.screens.customermerge.CustomerMergeScreen
import com.dortano.compose.screens.customermerge.CustomerMergeViewModel
import com.dortano.compose.screens.customersearch.CustomerSearchScreen
import com.dortano.compose.screens.customersearch.CustomerSearchViewModel
import com.dortano.compose.screens.customerselect.CustomerSelectScreen
import com.dortano.compose.screens.customerview.CustomerViewModel
import com.dortano.compose.screens.customerview.CustomerViewScreen
import com.dortano.compose.screens.ticketsearch.TicketSearchScreen
import com.dortano.compose.screens.ticketsearch.TicketSearchViewModel
import com.dortano.compose.screens.vehicleedit.VehicleEditScreen
import com.dortano.compose.screens.vehicleedit.VehicleEditViewModel
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LicensePictureLabel
import kotlinx.io.files.Path
import com.dortano.compose.screens.cashdrawer.SessionsListScreen
import com.dortano.compose.screens.payment.PaymentScreen
import com.dortano.compose.screens.payment.PaymentViewModel
import com.dortano.compose.screens.signature.SignOrReturnScreen
import com.dortano.compose.screens.signature.SignatureViewModel
import com.dortano.compose.screens.tillstations.TillStationsScreen

/**
 * The signed-in program: the main scaffold with the navigation items and the navigation display over
 * the navigator's back stack of routes.
 */
@Composable
internal fun AuthenticatedContent(
    appGraph: AppGraph,
    userId: Uuid,
    accountId: Uuid,
    logout: () -> Unit,
) {
    // Preferences, messages and the navigator come from the app graph's core and navigation
    // objects, not from a view model; the entries below share them.
    val core = appGraph.coreComponent
    val preferences = core.preferenceManager
    // A single account view model for the whole signed-in content; its flows feed both the
    // scaffold and the entries that need the account.
    val account: AccountViewModel = metroViewModel()
    val railState = rememberWideNavigationRailState()
    val snackbarHostState = remember { SnackbarHostState() }
    // accountState and profile can be null; the scaffold flags and the entries that need an
    // account turn null into false or into no content.
    val accountState by account.account.collectAsState()
    val profile by account.summary.collectAsState()
    val locations by account.locations.collectAsState()
    val selectedLocationId by account.selectedLocation.collectAsState()
    // The effect restarts each time the collected location list changes and gives the new list to
    // the account view model.
    LaunchedEffect(locations) { account.ensureLocationSelected(locations) }
    // Only the head of the message list is shown. The list is read again on each recomposition, so
    // whatever is first after clearMessage runs is handled next; an empty list gives null.
    val message = core.messages.messages.collectAsState().value.firstOrNull()
    HandleMessageEffect(message, snackbarHostState, clearMessage = core.messages::dismiss)
    WhatsNewDialog(preferences)

    // What a screen hands back to the screen that opened it, under the opener's route: a chosen
    // customer or vehicle, a camera capture.
    val returnValues = remember { mutableStateMapOf<String, Any>() }

    // isAdmin and cashDrawerEnabled compare with true, so a null profile or account gives false.
    // selectedLocation is null when the list is empty or no location has the selected id.
    MyScaffold(
        suiteType = calculateSuiteType(railState),
        railState = railState,
        snackbarHostState = snackbarHostState,
        isAdmin = profile?.hasPermission(Permission.EDIT_ACCOUNT) == true,
        cashDrawerEnabled = accountState?.cashDrawerEnabled == true,
        locations = locations,
        selectedLocation = locations.firstOrNull { it.id == selectedLocationId },
        onLocationSelected = account::selectLocation,
        navigator = appGraph.navigator,
    ) {
        // Entries given this metadata slide in on push and slide out on pop and on predictive
        // back. The entries without it (ticket list, prices, inventory, settings, admin, reports,
        // customer search, cash drawer, status screens) get NavDisplay's own transitions.
        val pushPop = NavDisplay.transitionSpec(PushSlideInTransition) +
            NavDisplay.popTransitionSpec(PopSlideOutTransition) +
            NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition)
        // The selected location is looked up here the same way as for the scaffold. The builder
        // lambda gets the navigator that every entry below uses for push, pop and navigate.
        RouteDisplay(appGraph.navigator, accountState, locations.firstOrNull { it.id == selectedLocationId }) { navigator ->
            entry<Route.ScaleSettings>(
                clazzContentKey = ScaleSettingsContentKey,
                metadata = pushPop,
            ) {
                // Scale settings work on the preference manager directly and need no view model.
                ScaleSettingsScreen(preferenceManager = preferences, navigateBack = navigator::pop)
            }
            // First screen and navigation host: the ticket list, the status screens and the screens it opens
            entry<Route.TicketList>(clazzContentKey = TicketListContentKey) {
                // This entry has no navigateBack. It gets the logout callback and the rail state,
                // which the later top-level entries also receive.
                TicketListScreen(
                    viewModel = metroViewModel(),
                    logout = logout,
                    viewTicket = { navigator.push(Route.Ticket(it)) },
                    openSearch = { navigator.push(Route.TicketSearch) },
                    viewStatus = { navigator.push(Route.Status) },
                    viewItem = { navigator.push(Route.ItemEdit(it)) },
                    viewPackage = { navigator.push(Route.PackageEdit(it)) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            // Whether the customer picker was opened for the ticket's business client
            val businessClientPick = mutableStateOf(false)
            // The view model key is route.toString(), so two tickets on the back stack each get
            // their own TicketViewModel instead of sharing one.
            entry<Route.Ticket>(clazzContentKey = TicketContentKey, metadata = pushPop) { route ->
                val ticket = assistedMetroViewModel<TicketViewModel, TicketViewModel.Factory>(key = route.toString()) {
                    // Built from the route's ticketId through the view model's assisted factory.
                    create(route.ticketId)
                }
                // A picture, customer or vehicle picked for this ticket comes back under the ticket's route.
                val picked = returnValues[route.toString()]
                // The effect is keyed on the value it peeks at. It then removes that value before
                // acting, so a recomposition that sees the same value again cannot add a picture
                // or set a customer twice. If remove returns null or a type not listed, nothing
                // happens.
                LaunchedEffect(picked) {
                    // For example, a customer chosen on CustomerSelect reaches handBack, which
                    // pops back to this ticket and stores the CustomerId under this route's
                    // string. It then becomes the customer, or the business client if
                    // businessClientPick was set before the picker opened.
                    when (val value = returnValues.remove(route.toString())) {
                        is CameraReturnValue -> ticket.addPicture(value.path)
                        is CustomerId -> if (businessClientPick.value) ticket.setBusinessClient(value) else ticket.setCustomer(value)
                        is VehicleId -> ticket.setVehicle(value)
                    }
                }
                // Both dismiss and the ticket action just pop, so the ticket list or whatever
                // opened the ticket is shown again.
                TicketScreen(
                    actions = ticket,
                    onDismiss = navigator::pop,
                    onAction = navigator::pop,
                    onItemAction = { navigator.push(Route.ItemEdit(it)) },
                    onCustomerAction = { navigator.push(Route.CustomerEdit(it, returnResult = false)) },
                    onSelectCustomer = {
                        businessClientPick.value = false
                        navigator.push(Route.CustomerSelect())
                    },
                    onVehicleClick = { navigator.push(Route.VehicleEdit(it, null)) },
                    onAddVehicle = { navigator.push(Route.VehicleSelect(listOf(it))) },
                    onBusinessClientClick = { navigator.push(Route.CustomerEdit(it, returnResult = false)) },
                    onSelectBusinessClient = {
                        businessClientPick.value = true
                        navigator.push(Route.CustomerSelect())
                    },
                    onPictureClick = { navigator.push(Route.Picture(it)) },
                    onTakePicture = { navigator.push(Route.Camera(CameraPurpose.ScaleCapture, route.toString())) },
                    onPayment = { navigator.push(Route.Payment(it)) },
                )
            }
            // The item editor is keyed by route string and built from the raw value inside the
            // route's itemId.
            entry<Route.ItemEdit>(clazzContentKey = ItemEditContentKey, metadata = pushPop) { route ->
                ItemEditScreen(
                    viewModel = assistedMetroViewModel<ItemEditViewModel, ItemEditViewModel.Factory>(key = route.toString()) {
                        // moveItem below pushes ItemMove with this same itemId, so the move screen
                        // sits on top of this editor.
                        create(route.itemId.value)
                    },
                    navigateBack = navigator::pop,
                    moveItem = { navigator.push(Route.ItemMove(route.itemId)) },
                )
            }
            // Example: with [TicketList, Ticket(A), ItemEdit, ItemMove] on the stack, moving to
            // ticket B pops ItemMove and ItemEdit and then pushes Ticket(B), giving [TicketList,
            // Ticket(A), Ticket(B)]. The size check always keeps the bottom entry.
            entry<Route.ItemMove>(clazzContentKey = ItemMoveContentKey, metadata = pushPop) { route ->
                ItemMoveScreen(
                    viewModel = assistedMetroViewModel<ItemMoveViewModel, ItemMoveViewModel.Factory>(key = route.toString()) {
                        create(route.itemId.value)
                    },
                    // Leaves the move and the item editor for the ticket the item went to.
                    navigateToTicket = { ticketId ->
                        while (navigator.backStack.size > 1 && navigator.backStack.last().let { it is Route.ItemMove || it is Route.ItemEdit }) navigator.pop()
                        navigator.push(Route.Ticket(ticketId))
                    },
                    navigateBack = navigator::pop,
                )
            }
            // The camera is built from the route's purpose. The returnKey string is passed through
            // to the screen. The CustomerEdit entry compares a capture's key with the same label
            // name it passes here.
            entry<Route.Camera>(clazzContentKey = CameraContentKey, metadata = pushPop) { route ->
                CameraScreen(
                    viewModel = assistedMetroViewModel<CameraViewModel, CameraViewModel.Factory>(key = route.toString()) {
                        create(route.cameraPurpose)
                    },
                    returnKey = route.returnKey,
                    onCaptured = { value ->
                        navigator.backStack.getOrNull(navigator.backStack.lastIndex - 1)?.let { returnValues[it.toString()] = value }
                        navigator.pop()
                    },
                    navigateBack = navigator::pop,
                )
            }
            // The list view model is held in a local so that navigateToCreate can call it from a
            // coroutine.
            entry<Route.IPCameraList>(clazzContentKey = IPCameraListContentKey, metadata = pushPop) {
                val cameras: CameraListViewModel = metroViewModel()
                // Creating a camera suspends, so it runs in a scope tied to this entry's
                // composition. A null result means no editor is opened.
                val scope = rememberCoroutineScope()
                IPCameraListScreen(
                    viewModel = cameras,
                    editCamera = { navigator.push(Route.IPCameraEdit(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = {
                        scope.launch { cameras.createCamera()?.let { navigator.push(Route.IPCameraEdit(it)) } }
                    },
                )
            }
            // The picture to show travels inside the route itself.
            entry<Route.Picture>(clazzContentKey = PictureContentKeyS3.instance, metadata = pushPop) { route ->
                PictureScreen(picture = route.picture, viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            // Selecting a category and creating one both push Route.Category; a null id opens the
            // editor for a new category.
            entry<Route.CategoryList>(clazzContentKey = CategoryListContentKey, metadata = pushPop) {
                CategoryListScreen(
                    viewModel = metroViewModel(),
                    categorySelected = { navigator.push(Route.Category(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.Category(null)) },
                )
            }
            // Device settings need only a view model and a way back.
            entry<Route.DeviceSettings>(clazzContentKey = DeviceSettingsContentKey, metadata = pushPop) {
                DeviceSettingsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            // Status, pending changes and failed changes have no content key, only the push/pop
            // transitions. The admin screen also pushes them.
            entry<Route.Status>(metadata = pushPop) {
                StatusScreen(
                    viewModel = metroViewModel(),
                    viewPendingChanges = { navigator.push(Route.PendingChanges) },
                    viewFailedChanges = { navigator.push(Route.FailedChanges) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.PendingChanges>(metadata = pushPop) {
                PendingChangesScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.FailedChanges>(metadata = pushPop) {
                FailedChangesScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }

            // Outbound: buyers, carriers, shipments (bills of lading) and packages. A pick made on a
            // select screen opened from a shipment goes back to that shipment through outboundPick.
            val outboundPick = mutableStateOf<Any?>(null)
            // Returns whether the pick was taken for a shipment. It only checks the entry beneath
            // the current select screen. For example, [Shipment(b), BuyerSelect] plus picking
            // buyer X sets outboundPick to X, pops back to the shipment and returns true. If
            // BuyerSelect sits on any other route, it returns false and the caller opens the
            // detail view instead.
            val pickForShipment = { picked: Any ->
                val forShipment = navigator.backStack.getOrNull(navigator.backStack.lastIndex - 1) is Route.Shipment
                if (forShipment) {
                    // Set before the pop, so the shipment entry finds the value the next time it
                    // composes.
                    outboundPick.value = picked
                    navigator.pop()
                }
                forShipment
            }
            // The view model is built from the raw value of the buyer id in the route; editBuyer
            // pushes the edit screen for that same id.
            entry<Route.BuyerView>(clazzContentKey = BuyerViewContentKey, metadata = pushPop) { route ->
                BuyerViewScreen(
                    viewModel = assistedMetroViewModel<BuyerViewModel, BuyerViewModel.Factory> { create(route.id.value) },
                    editBuyer = { navigator.push(Route.BuyerEdit(route.id)) },
                    viewBol = { navigator.push(Route.Shipment(it)) },
                    navigateBack = navigator::pop,
                )
            }
            // Saving and going back both pop, so the buyer view or select screen underneath is
            // shown again.
            entry<Route.BuyerEdit>(clazzContentKey = BuyerEditContentKey, metadata = pushPop) { route ->
                BuyerEditScreen(
                    viewModel = assistedMetroViewModel<BuyerEditViewModel, BuyerEditViewModel.Factory> { create(route.id) },
                    saved = { navigator.pop() },
                    navigateBack = navigator::pop,
                )
            }
            // A buyer chosen here either returns to the shipment underneath or opens that buyer's
            // view.
            entry<Route.BuyerSelect>(clazzContentKey = BuyerSelectContentKeyS4.instance, metadata = pushPop) {
                BuyerSelectScreen(
                    viewModel = metroViewModel(),
                    buyerSelected = { if (!pickForShipment(it)) navigator.push(Route.BuyerView(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.BuyerEdit(null)) },
                )
            }
            // The carrier picker works like the buyer picker: it tries pickForShipment first and
            // otherwise opens CarrierView.
            entry<Route.CarrierSelect>(clazzContentKey = CarrierSelectContentKey, metadata = pushPop) {
                Display(
                    viewModel = metroViewModel(),
                    carrierSelected = { if (!pickForShipment(it)) navigator.push(Route.CarrierView(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.CarrierEdit(null)) },
                )
            }
            // viewBol pushes a shipment on top of the carrier. Pickers opened from that shipment
            // then return to it through pickForShipment.
            entry<Route.CarrierView>(clazzContentKey = CarrierViewContentKey, metadata = pushPop) { route ->
                CarrierViewScreen(
                    viewModel = assistedMetroViewModel<DetailViewModel, DetailViewModel.Factory> { create(route.id.value) },
                    editCarrier = { navigator.push(Route.CarrierEdit(route.id)) },
                    viewBol = { navigator.push(Route.Shipment(it)) },
                    navigateBack = navigator::pop,
                )
            }
            // route.id?.value passes null for a new carrier, as pushed by CarrierSelect's create
            // action and by customer search.
            entry<Route.CarrierEdit>(clazzContentKey = CarrierEditContentKey, metadata = pushPop) { route ->
                CarrierEditScreen(
                    viewModel = assistedMetroViewModel<CarrierEditViewModel, CarrierEditViewModel.ViewModelFactory> {
                        create(route.id?.value)
                    },
                    saved = { navigator.pop() },
                    navigateBack = navigator::pop,
                )
            }
            // The shipment view model is built from the raw bill id in the route.
            entry<Route.Shipment>(clazzContentKey = ShipmentContentKey, metadata = pushPop) { route ->
                val viewModel = assistedMetroViewModel<ShipmentViewModel, ShipmentViewModel.Factory> { create(route.bolId.value) }
                // Read during composition, so a change to outboundPick recomposes this entry and
                // restarts the effect below.
                val picked = outboundPick.value
                // Example: a CarrierId in outboundPick calls setCarrier and then resets the holder
                // to null. The effect then restarts with null, matches no branch, and sets null
                // again, which changes nothing.
                LaunchedEffect(picked) {
                    when (picked) {
                        is BuyerId -> viewModel.setUser(picked)
                        is CarrierId -> viewModel.setCarrier(picked)
                        is PackageId -> viewModel.assignPackage(picked)
                    }
                    outboundPick.value = null
                }
                // Each editor callback opens the matching picker on top of this shipment; the pick
                // comes back here through pickForShipment.
                ShipmentScreen(
                    viewModel = viewModel,
                    onPackageClick = { navigator.push(Route.PackageEdit(it)) },
                    onAddPackage = { navigator.push(Route.PackageSelect) },
                    onEditBuyer = { navigator.push(Route.BuyerSelect) },
                    onEditCarrier = { navigator.push(Route.CarrierSelect) },
                    onBack = navigator::pop,
                )
            }
            // onPackageClick tries to return the package to a shipment underneath; editPackage
            // always opens the package editor.
            entry<Route.PackageSelect>(clazzContentKey = PackageSelectKeyProvider, metadata = pushPop) {
                PackageSelectScreen(
                    viewModel = metroViewModel(),
                    onPackageClick = { if (!pickForShipment(it)) navigator.push(Route.PackageEdit(it)) },
                    editPackage = { navigator.push(Route.PackageEdit(it)) },
                    navigateBack = navigator::pop,
                )
            }
            // Cancel, done and delete all just pop. The editor also gets a scale view model of its
            // own, and a taken photo opens the picture screen.
            entry<Route.PackageEdit>(clazzContentKey = PackageEditKeyProvider, metadata = pushPop) { route ->
                PackageEditorFrame(
                    viewModel = assistedMetroViewModel<PackageEditorViewModel, PackageEditorViewModel.PackageEditorViewModelFactory> { create(route.packageId.value) },
                    scaleViewModel = metroViewModel(),
                    onCancel = navigator::pop,
                    onDone = navigator::pop,
                    onDelete = navigator::pop,
                    onPhotoTaken = { navigator.push(Route.Picture(it)) },
                )
            }

            // Prices, commodities, categories, quick words, inventory and reconciliation
            entry<Route.Prices>(clazzContentKey = PricesContentKey) {
                // Nothing is drawn while the account is null; once it arrives, the prices screen
                // reads it through LocalAccount.
                accountState?.let { account ->
                    CompositionLocalProvider(LocalAccount provides account) {
                        PricesScreen(
                            viewModel = metroViewModel(),
                            railState = railState,
                            suiteType = calculateSuiteType(railState),
                            navigateToPriceVariables = { navigator.push(Route.PriceVariables) },
                        )
                    }
                }
            }
            // Reached only from the prices screen.
            entry<Route.PriceVariables>(clazzContentKey = PriceVariablesContentKeyS8.instance, metadata = pushPop) {
                PriceVariablesScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            // Like the category list, a null id in Route.Commodity opens the editor for a new
            // commodity.
            entry<Route.CommodityList>(clazzContentKey = CommodityListContentKey, metadata = pushPop) {
                CommodityListScreen(
                    viewModel = metroViewModel(),
                    commoditySelected = { navigator.push(Route.Commodity(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.Commodity(null)) },
                )
            }
            // route.id?.value gives null for a new commodity.
            entry<Route.Commodity>(clazzContentKey = CommodityContentKey, metadata = pushPop) { route ->
                CommodityScreen(
                    viewModel = assistedMetroViewModel<CommodityEditViewModel, CommodityEditViewModel.ViewModelFactory> { create(route.id?.value) },
                    navigateBack = navigator::pop,
                )
            }
            // The category editor's factory takes route.id as it is, which is null when the list's
            // create action opened it.
            entry<Route.Category>(clazzContentKey = CategoryContentKey, metadata = pushPop) { route ->
                CategoryScreen(
                    viewModel = assistedMetroViewModel<CategoryEditViewModel, CategoryEditViewModel.Factory> { create(route.id) },
                    navigateBack = navigator::pop,
                )
            }
            // Quick word settings need only a view model and a way back.
            entry<Route.QuickWordSettings>(clazzContentKey = QuickWordSettingsContentKeyS12.instance, metadata = pushPop) {
                QuickWordSettingsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            // The inventory is a top-level entry; from it you can open a commodity's inventory, a
            // package or a shipment.
            entry<Route.Inventory>(clazzContentKey = InventoryContentKey) {
                InventoryScreen(
                    viewModel = metroViewModel(),
                    commoditySelected = { navigator.push(Route.CommodityInventory(it)) },
                    navigateToPackage = { navigator.push(Route.PackageEdit(it)) },
                    navigateToShipment = { navigator.push(Route.Shipment(it)) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            // navigateToReconcile passes this route's commodity id on, so Reconcile works on the
            // same commodity.
            entry<Route.CommodityInventory>(clazzContentKey = CommodityInventoryContentKey, metadata = pushPop) { route ->
                CommodityInventoryScreen(
                    viewModel = assistedMetroViewModel<CommodityInventoryViewModel, CommodityInventoryViewModel.Factory> { create(route.id.value) },
                    navigateToPackage = { navigator.push(Route.PackageEdit(it)) },
                    navigateToReconcile = { navigator.push(Route.Reconcile(route.id)) },
                    navigateBack = navigator::pop,
                )
            }
            // The reconcile screen's view model is a CheckoutViewModel built from the commodity
            // id's raw value.
            entry<Route.Reconcile>(clazzContentKey = ReconcileContentKey, metadata = pushPop) { route ->
                ReconcileScreen(
                    viewModel = assistedMetroViewModel<CheckoutViewModel, CheckoutViewModel.Factory> { create(route.commodityId.value) },
                    navigateBack = navigator::pop,
                )
            }
            // Settings and administration: the settings, admin and reports tabs and the screens they open
            entry<Route.Settings>(clazzContentKey = SettingsContentKey) {
                // As with prices, the settings screen only appears once the account has loaded.
                // navigateToMyProfile wraps the signed-in user's Uuid in a UserId.
                accountState?.let { signedInAccount ->
                    CompositionLocalProvider(LocalAccount provides signedInAccount) {
                        SettingsScreen(
                            viewModel = metroViewModel(),
                            currentUser = profile,
                            navigateToAccountSettings = { navigator.push(Route.AccountSettings) },
                            navigateToUserList = { navigator.push(Route.UserList) },
                            navigateToMyProfile = { navigator.push(Route.UserSettings(UserId(userId))) },
                            navigateToLocationList = { navigator.push(Route.LocationList) },
                            navigateToCommodityList = { navigator.push(Route.CommodityList) },
                            navigateToCategoryList = { navigator.push(Route.CategoryList) },
                            navigateToQuickWordSettings = { navigator.push(Route.QuickWordSettings) },
                            navigateToCameraSettings = { navigator.push(Route.CameraSettings) },
                            navigateToScaleSettings = { navigator.push(Route.ScaleSettings) },
                            navigateToPrinterSettings = { navigator.push(Route.PrinterSettings) },
                            navigateToTillStations = { navigator.push(Route.TillStations) },
                            navigateToDeviceSettings = { navigator.push(Route.DeviceSettings) },
                            railState = railState,
                            suiteType = calculateSuiteType(railState),
                        )
                    }
                }
            }
            // Account settings use their own view model and do not depend on accountState.
            entry<Route.AccountSettings>(clazzContentKey = AccountSettingsKeyProvider, metadata = pushPop) {
                AccountSettingsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            // The user list also draws nothing until the account is known, and reads it through
            // LocalAccount.
            entry<Route.UserList>(clazzContentKey = UserListContentKeyS23.instance, metadata = pushPop) {
                accountState?.let { signedInAccount ->
                    CompositionLocalProvider(LocalAccount provides signedInAccount) {
                        // Picking a user opens that user's settings; creating one passes a null
                        // id.
                        UserListScreen(
                            viewModel = metroViewModel(),
                            userSelected = { navigator.push(Route.UserSettings(it)) },
                            navigateBack = navigator::pop,
                            navigateToCreate = { navigator.push(Route.UserSettings(null)) },
                        )
                    }
                }
            }
            // route.userId goes both to the factory and to the screen as targetUserId. It is null
            // for a new user and the signed-in user's id for "my profile".
            entry<Route.UserSettings>(clazzContentKey = UserSettingsContentKeyS19.instance, metadata = pushPop) { route ->
                UserSettingsScreen(
                    viewModel = assistedMetroViewModel<RegistrationViewModel, RegistrationViewModel.Factory> { create(route.userId) },
                    navigateBack = navigator::pop,
                    targetUserId = route.userId,
                )
            }
            // Creating a location makes a new LocationId with its no-argument constructor instead
            // of passing null, so Route.Location always carries an id.
            entry<Route.LocationList>(clazzContentKey = LocationListKeyProvider, metadata = pushPop) {
                LocationListScreen(
                    viewModel = metroViewModel(),
                    navigateToLocation = { navigator.push(Route.Location(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.Location(com.dortano.core.model.LocationId())) },
                )
            }
            // The editor is built from the raw value of that id, for both existing and new
            // locations.
            entry<Route.Location>(clazzContentKey = LocationKeyProvider, metadata = pushPop) { route ->
                LocationScreen(
                    viewModel = assistedMetroViewModel<LocationEditViewModel, LocationEditViewModel.Factory> { create(route.id.value) },
                    navigateBack = navigator::pop,
                )
            }
            // The list of available printers comes from a SettingsViewModel's jobs. Printer
            // choices are kept in the preference manager.
            entry<Route.PrinterSettings>(clazzContentKey = PrinterSettingsContentKey, metadata = pushPop) {
                PrinterSettingsScreen(
                    preferenceManager = preferences,
                    availablePrinters = metroViewModel<SettingsViewModel>().jobs,
                    navigateBack = navigator::pop,
                )
            }
            // Camera settings use the same SettingsViewModel type, taking its settings. The IP
            // camera list can be opened from here.
            entry<Route.CameraSettings>(clazzContentKey = CameraSettingsContentKey, metadata = pushPop) {
                CameraSettingsScreen(
                    preferenceManager = preferences,
                    cameras = metroViewModel<SettingsViewModel>().settings,
                    navigateToCameraList = { navigator.push(Route.IPCameraList) },
                    navigateBack = navigator::pop,
                )
            }
            // The IP camera editor's factory takes the route's id as it is; the list pushes either
            // a picked camera or one it just created.
            entry<Route.IPCameraEdit>(clazzContentKey = IPCameraEditContentKey, metadata = pushPop) { route ->
                IPCameraEditScreen(
                    viewModel = assistedMetroViewModel<CameraSettingsViewModel, CameraSettingsViewModel.CameraSettingsViewModelFactory> {
                        create(route.id)
                    },
                    navigateBack = navigator::pop,
                )
            }
            // Admin and reports have no content key or transition metadata and no view model. They
            // only push other routes and get the rail state.
            entry<Route.Admin> {
                AdminScreen(
                    navigateToUserList = { navigator.push(Route.UserList) },
                    navigateToCameraSettings = { navigator.push(Route.CameraSettings) },
                    navigateToIPCameraList = { navigator.push(Route.IPCameraList) },
                    navigateToStatus = { navigator.push(Route.Status) },
                    navigateToPendingChanges = { navigator.push(Route.PendingChanges) },
                    navigateToFailedChanges = { navigator.push(Route.FailedChanges) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            // Daily cash summary is the only screen the reports screen opens.
            entry<Route.Reports> {
                ReportsScreen(
                    navigateToDailyCashSummary = { navigator.push(Route.DailyCashSummary) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            // Same as other leaf screens: a view model and a pop.
            entry<Route.DailyCashSummary>(metadata = pushPop) {
                DailyCashSummaryScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }

            // Customers, vehicles and ticket search

            // Leaves the pickers and hands the value to the screen that opened them.
            fun handBack(value: Any) {
                // The first pop always removes the screen that made the choice, whatever it is.
                // The loop then removes any pickers left under it, keeping at least one entry.
                navigator.pop()
                // && binds tighter than ||, so CustomerEdit is popped only when it was opened with
                // returnResult = true. Example: [Ticket(T), CustomerSelect, CustomerEdit(null,
                // true)] with a customer saved pops CustomerEdit, then CustomerSelect, and leaves
                // Ticket(T) on top.
                while (navigator.backStack.size > 1 && navigator.backStack.last().let {
                        it is Route.CustomerSelect || it is Route.VehicleSelect || it is Route.CustomerEdit && it.returnResult
                    }
                ) navigator.pop()
                // The value is stored under the route now on top, and that entry's LaunchedEffect
                // takes it. In the example above it goes under Ticket(T)'s string; after
                // selectForMerge it goes under CustomerView's string.
                returnValues[navigator.backStack.last().toString()] = value
            }
            // Customer search is a top-level entry; its view model is built from the signed-in
            // user's id. Besides customers, it can create or view buyers and carriers.
            entry<Route.CustomerSearch>(clazzContentKey = CustomerSearchContentKey) {
                CustomerSearchScreen(
                    viewModel = assistedMetroViewModel<CustomerSearchViewModel, CustomerSearchViewModel.Factory> { create(userId) },
                    createCustomer = { navigator.push(Route.CustomerEdit(null, returnResult = false)) },
                    createBuyer = { navigator.push(Route.BuyerEdit(null)) },
                    createCarrier = { navigator.push(Route.CarrierEdit(null)) },
                    viewCustomer = { navigator.push(Route.CustomerView(it)) },
                    viewBuyer = { navigator.push(Route.BuyerView(it)) },
                    viewCarrier = { navigator.push(Route.CarrierView(it)) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            // Keyed by route string, so this picker gets its own search view model separate from
            // the one on the search screen.
            entry<Route.CustomerSelect>(clazzContentKey = CustomerSelectContentKey, metadata = pushPop) { route ->
                CustomerSelectScreen(
                    viewModel = assistedMetroViewModel<CustomerSearchViewModel, CustomerSearchViewModel.Factory>(key = route.toString()) {
                        create(userId)
                    },
                    navigateBack = navigator::pop,
                    selectCustomer = ::handBack,
                    navigateToCreate = { navigator.push(Route.CustomerEdit(null, returnResult = true)) },
                )
            }
            // Only a CustomerId under this route counts; a value of any other type is ignored
            // here.
            entry<Route.CustomerView>(clazzContentKey = CustomerViewContentKey, metadata = pushPop) { route ->
                // The customer picked to merge with comes back here.
                val mergeWith = returnValues[route.toString()] as? CustomerId
                LaunchedEffect(mergeWith) {
                    // Removing the value before pushing means it is handled once. Picking the same
                    // customer consumes the value but opens no merge.
                    if (mergeWith != null && returnValues.remove(route.toString()) != null && mergeWith != route.customerId) {
                        navigator.push(Route.CustomerMerge(route.customerId, mergeWith))
                    }
                }
                // selectForMerge opens CustomerSelect, and handBack returns the chosen id to this
                // route.
                CustomerViewScreen(
                    viewModel = assistedMetroViewModel<CustomerViewModel, CustomerViewModel.Factory>(key = route.toString()) {
                        create(route.customerId)
                    },
                    navigateBack = navigator::pop,
                    editCustomer = { navigator.push(Route.CustomerEdit(route.customerId, returnResult = false)) },
                    ticketClicked = { navigator.push(Route.Ticket(it)) },
                    selectForMerge = { navigator.push(Route.CustomerSelect()) },
                    viewPicture = { navigator.push(Route.Picture(it)) },
                )
            }
            // The route's customerId is null when creating. The returnResult flag decides whether
            // saving hands the customer back or just pops.
            entry<Route.CustomerEdit>(clazzContentKey = CustomerEditContentKey, metadata = pushPop) { route ->
                val viewModel = assistedMetroViewModel<CustomerEditViewModel, CustomerEditViewModel.ViewModelFactory>(key = route.toString()) {
                    create(route.customerId)
                }
                // Camera captures for the licence come back under this route's string, because the
                // camera stores them under the entry directly beneath it.
                val capture = returnValues[route.toString()] as? CameraReturnValue
                LaunchedEffect(capture) {
                    if (capture != null && returnValues.remove(route.toString()) != null) {
                        // The label name passed as the camera's return key decides the side: Front
                        // goes to the front photo; any other key goes to the back photo along with
                        // the capture's barcode.
                        if (capture.key == LicensePictureLabel.Front.name) {
                            viewModel.setFrontPhoto(Path(capture.path), keepCapture = true)
                        } else {
                            viewModel.setBackPhoto(Path(capture.path), keepCapture = true, capture.barcode)
                        }
                    }
                }
                // Saving or matching an existing customer goes through handBack only when a picker
                // opened this editor. mergeWith does nothing for a new customer, since there is no
                // id to merge from.
                CustomerEditScreen(
                    viewModel = viewModel,
                    customerSavedOrMatched = { if (route.returnResult) handBack(it) else navigator.pop() },
                    captureLicense = {
                        navigator.push(Route.Camera(CameraPurpose.LicenseCapture, it.name, readsLicenseBarcode = it == LicensePictureLabel.Back))
                    },
                    mergeWith = { other -> route.customerId?.let { navigator.push(Route.CustomerMerge(it, other)) } },
                    navigateBack = navigator::pop,
                )
            }
            // The merge view model is keyed by route string and gets both customer ids in route
            // order.
            entry<Route.CustomerMerge>(clazzContentKey = CustomerMergeContentKey, metadata = pushPop) { route ->
                CustomerMergeScreen(
                    viewModel = assistedMetroViewModel<CustomerMergeViewModel, CustomerMergeViewModel.Factory>(key = route.toString()) {
                        create(route.customerId1, route.customerId2)
                    },
                    onDone = { kept ->
                        // Leaves the merge and the screens of the removed customer for the kept one.
                        while (navigator.backStack.size > 1 && navigator.backStack.last().let {
                                // Example: [TicketList, CustomerView(A), CustomerMerge(A,B)] pops
                                // the merge and A's view, then pushes CustomerView(kept). The
                                // bottom entry always stays.
                                it is Route.CustomerMerge || it is Route.CustomerEdit || it is Route.CustomerView
                            }
                        ) navigator.pop()
                        navigator.push(Route.CustomerView(kept))
                    },
                    navigateBack = navigator::pop,
                )
            }
            // The picker lists vehicles for the route's customers. A vehicle created here is
            // linked to the first customer, or to none if the list is empty.
            entry<Route.VehicleSelect>(clazzContentKey = VehicleSelectContentKey, metadata = pushPop) { route ->
                VehicleSelectScreen(
                    viewModel = assistedMetroViewModel<CustomerListViewModel, CustomerListViewModel.Factory>(key = route.toString()) {
                        create(route.customerIds)
                    },
                    selectedVehicle = ::handBack,
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.VehicleEdit(null, route.customerIds.firstOrNull())) },
                )
            }
            // vehicleId is null for a new vehicle. The customer id's raw value, or null, goes to
            // the factory together with it.
            entry<Route.VehicleEdit>(clazzContentKey = VehicleEditContentKey, metadata = pushPop) { route ->
                val viewModel = assistedMetroViewModel<VehicleEditViewModel, VehicleEditViewModel.Factory>(key = route.toString()) {
                    create(route.vehicleId, route.customerId?.value)
                }
                // A photo taken for this vehicle comes back under this route's string. It is
                // removed before onPictureSelected runs, so it is used once.
                val capture = returnValues[route.toString()] as? CameraReturnValue
                LaunchedEffect(capture) {
                    if (capture != null && returnValues.remove(route.toString()) != null) viewModel.onPictureSelected(Path(capture.path))
                }
                // Saving uses handBack. From [Ticket, VehicleSelect, VehicleEdit] both the editor
                // and the picker are popped, and the saved value is stored under the ticket.
                VehicleEditScreen(
                    viewModel = viewModel,
                    savedVehicle = ::handBack,
                    navigateToCamera = { navigator.push(Route.Camera(CameraPurpose.VehicleCapture, route.toString())) },
                    navigateBack = navigator::pop,
                )
            }
            // Each time the factory runs, this view model gets a new, empty SavedStateHandle.
            entry<Route.TicketSearch>(clazzContentKey = TicketSearchContentKey, metadata = pushPop) {
                TicketSearchScreen(
                    viewModel = assistedMetroViewModel<TicketSearchViewModel, TicketSearchViewModel.Factory> { create(SavedStateHandle()) },
                    viewTicket = { navigator.push(Route.Ticket(it)) },
                    navigateBack = navigator::pop,
                )
            }
            // Paying and finishing a ticket, tills and the cash drawer history
            entry<Route.Payment>(
                clazzContentKey = PaymentContentKey,
                metadata = pushPop,
            ) { route ->
                PaymentScreen(
                    viewModel = assistedMetroViewModel<PaymentViewModel, PaymentViewModel.Factory> {
                        // The factory receives the ticket id and the route's
                        // expiredLicenseAcknowledged flag.
                        create(route.ticketId, route.expiredLicenseAcknowledged)
                    },
                    showSignature = { navigator.push(Route.Signature(route.ticketId)) },
                    onDone = { navigator.navigate(Route.TicketList) },
                    navigateToTillStations = { navigator.push(Route.TillStations) },
                    navigateBack = navigator::pop,
                )
            }
            // The signature screen is opened from payment with the same ticket id. skipSignature
            // is read from the route and passed to the screen.
            entry<Route.Signature>(
                clazzContentKey = SignatureContentKey,
                metadata = pushPop,
            ) { route ->
                SignOrReturnScreen(
                    viewModel = assistedMetroViewModel<SignatureViewModel, SignatureViewModel.ViewModelFactory> {
                        create(route.ticketId.value)
                    },
                    skipSignature = route.skipSignature,
                    onDone = { navigator.navigate(Route.TicketList) },
                    navigateBack = navigator::pop,
                )
            }
            // The cash drawer is a top-level entry with no navigateBack and no push/pop
            // transitions.
            entry<Route.CashDrawer>(clazzContentKey = CashDrawerContentKey) {
                CashDrawerScreen(viewModel = metroViewModel(), navigateToSessions = { navigator.push(Route.TillSessions) })
            }
            entry<Route.TillSessions>(
                clazzContentKey = TillSessionsContentKey,
                metadata = pushPop,
            ) {
                // Past till sessions are reached only from the cash drawer screen.
                SessionsListScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.TillStations>(
                clazzContentKey = TillStationsContentKey,
                metadata = pushPop,
            ) {
                // Till stations are opened both from settings and from the payment screen, and
                // always just pop back.
                TillStationsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
        }
    }
}

/*
 * Shows one customer's details: a scaffold whose top bar holds report, edit and overflow-menu
 * actions, and a scrolling list of customer info, an upcoming-purchases row and paged tickets.
 * Visibility of the delete dialog, the report dialog and the overflow menu is kept in remembered
 * MutableState<Boolean> objects. These objects are passed down as objects, so the small private
 * helpers at the end can read and flip them. Each dialog callback closes its dialog first and then
 * calls the matching view model method. The screen leaves through navigateBack when the view
 * model's UI state sets its navigateBack flag.
 */
package com.dortano.compose.screens.customerview

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.paging.compose.collectAsLazyPagingItems

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.are_you_sure
import com.dortano.compose.generated.resources.by_commodity
import com.dortano.compose.generated.resources.by_ticket
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.create
import com.dortano.compose.generated.resources.created_at
import com.dortano.compose.generated.resources.customer
import com.dortano.compose.generated.resources.delete
import com.dortano.compose.generated.resources.edit
import com.dortano.compose.generated.resources.end_date
import com.dortano.compose.generated.resources.id
import com.dortano.compose.generated.resources.id_number
import com.dortano.compose.generated.resources.merge
import com.dortano.compose.generated.resources.more
import com.dortano.compose.generated.resources.phone_value
import com.dortano.compose.generated.resources.print
import com.dortano.compose.generated.resources.print_report
import com.dortano.compose.generated.resources.start_date
import com.dortano.compose.generated.resources.upcoming_purchases
import com.dortano.compose.components.DatePickerField
import com.dortano.compose.components.PathPicker
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.PictureView
import com.dortano.compose.components.ticketItems
import com.dortano.core.common.util.formatDateTime
import com.dortano.core.model.Ticket
import com.dortano.core.model.Picture
import com.dortano.core.model.TicketId
import com.dortano.core.model.Customer
import com.dortano.core.print.CommercialReportStyle

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.io.files.Path
import kotlin.time.Clock

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun CustomerViewScreen(
    viewModel: CustomerViewModel,
    navigateBack: () -> Unit,
    editCustomer: () -> Unit,
    ticketClicked: (TicketId) -> Unit,
    selectForMerge: () -> Unit,
    viewPicture: (Picture) -> Unit,
) {
    // The state objects themselves, not their values, are handed to TopBarActions and the dialog
    // callbacks, so a click anywhere below can open or close a dialog and recompose this function.
    var showDeleteDialog = remember { mutableStateOf(false) }
    var showReportDialog = remember { mutableStateOf(false) }
    // Only the busy and navigateBack flags of this UI state are read in this file, through
    // getCustomerState. Reading it during composition makes the top bar and the effect below react
    // to changes.
    val customerState = viewModel.state.collectAsState()

    // The content receives the whole view model and collects its own customer and ticket flows,
    // separately from the UI state collected here.
    ScreenScaffold(
        title = stringResource(Res.string.customer),
        navigateBack = navigateBack,
        actions = { TopBarActions(
            selectForMerge,
            showDeleteDialog,
            customerState,
            editCustomer,
            showReportDialog,
        ) },
    ) { CustomerViewContent(viewModel, ticketClicked, viewPicture) }

    // The dialog is in composition only while the flag is true. Setting it to false removes
    // DeleteDialog entirely rather than hiding it.
    if (isDeleteDialogOpen(showDeleteDialog)) {
        DeleteDialog(
            deleteCustomer = { confirmDelete(viewModel, showDeleteDialog) },
            dismissDialog = { dismissDeleteDialog(showDeleteDialog) },
        )
    }

    // ReportDialog's remembered dates and style live inside it, so closing the dialog discards
    // them. Each reopening starts again from the default one-year range and the ByCommodity style.
    if (isReportDialogOpen(showReportDialog)) {
        // These lambdas match ReportDialog's callback shapes (path, start, end, style) and (start,
        // end, style), adding the view model and the dialog flag that the top-level helpers need.
        ReportDialog(
            exportReport = { p, s, e, r ->
                exportReport(
                    viewModel,
                    showReportDialog,
                    p,
                    s,
                    e,
                    r,
                )
            },
            printReport = { s, e, r ->
                printReport(
                    viewModel,
                    showReportDialog,
                    s,
                    e,
                    r,
                )
            },
            dismissDialog = { dismissReportDialog(showReportDialog) },
        )
    }

    // Leave the screen once the view model reports the customer as deleted.
    LaunchedEffect(getCustomerState(customerState).navigateBack) {
        // The effect also runs on first composition, when the flag may still be false, so the flag
        // is checked again before leaving.
        if (getCustomerState(customerState).navigateBack) {
            navigateBack()
        }
    }
}

@Composable
fun CustomerViewContent(
    viewModel: CustomerViewModel,
    ticketClicked: (TicketId) -> Unit,
    viewPicture: (Picture) -> Unit,
) {
    // The flow is collected with a null initial value, so the first frames render CustomerInfoItem
    // with no customer. Only the created-at line appears then, with an empty argument.
    val customerState = viewModel.customerFlow.collectAsState(null).value
    // Tickets come from a paging flow, so items are loaded page by page as the list scrolls
    // instead of all at once.
    val ticketItems = viewModel.pagedOrders.collectAsLazyPagingItems()
    LazyColumn(
        Modifier.fillMaxSize(),
    ) {
        // Item order is fixed: customer details first, then the upcoming-purchases row, then one
        // entry per loaded ticket.
        item {
            CustomerInfoItem(
                customer = customerState,
                viewPicture = viewPicture,
            )
        }
        item {
            UpcomingPurchaseRow()
        }
        // A ticket tap is reduced to the ticket's id before it reaches the navigation callback.
        ticketItems(tickets = ticketItems) {
            selectTicket(ticketClicked, it)
        }
    }
}

@Composable
fun DeleteDialog(
    deleteCustomer: () -> Unit,
    dismissDialog: () -> Unit,
) {
    // Tapping outside, pressing back and Cancel all go to dismissDialog. Only the confirm button
    // reaches deleteCustomer, which on this screen is confirmDelete.
    AlertDialog(
        onDismissRequest = dismissDialog,
        confirmButton = {
            TextButton(
                onClick = deleteCustomer,
            ) {
                Text(stringResource(Res.string.delete))
            }
        },
        dismissButton = {
            TextButton(
                onClick = dismissDialog,
            ) {
                Text(stringResource(Res.string.cancel))
            }
        },
        title = {
            Text(stringResource(Res.string.delete))
        },
        text = {
            Text(stringResource(Res.string.are_you_sure))
        },
    )
}

@Composable
private fun ReportDialog(
    exportReport: (Path, LocalDate, LocalDate, CommercialReportStyle) -> Unit,
    printReport: (LocalDate, LocalDate, CommercialReportStyle) -> Unit,
    dismissDialog: () -> Unit,
) {
    // today is recomputed on every recomposition in the system time zone. The remember blocks
    // below use it only for their initial values, the first time the dialog is composed.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    // The start date defaults to the same calendar day one year before today, and the end date
    // defaults to today.
    val startDate = remember { mutableStateOf(today.minus(DatePeriod(years = 1))) }
    val endDate = remember { mutableStateOf(today) }
    val reportStyle = remember { mutableStateOf(CommercialReportStyle.ByCommodity) }
    // Equal dates count as valid, so a single-day report is allowed. The flag is recomputed on
    // each recomposition and gates both the export picker and the Print button.
    val startBeforeEnd = getStartDate(startDate) <= getEndDate(endDate)
    // Both actions sit in the confirmButton slot, so export and print appear side by side next to
    // Cancel.
    AlertDialog(
        onDismissRequest = dismissDialog,
        confirmButton = {
            ReportDialogContent(
                exportReport = exportReport,
                startBeforeEnd = startBeforeEnd,
                printReport = printReport,
                startDate = startDate,
                endDate = endDate,
                reportStyle = reportStyle,
            )
        },
        dismissButton = {
            TextButton(
                onClick = dismissDialog,
            ) {
                Text(stringResource(Res.string.cancel))
            }
        },
        title = {
            Text(stringResource(Res.string.print_report))
        },
        text = {
            ReportDateFields(
                today = today,
                reportStyle = reportStyle,
                startDate = startDate,
                endDate = endDate,
            )
        },
    )
}

@Composable
private fun ReportDialogContent(
    exportReport: (Path, LocalDate, LocalDate, CommercialReportStyle) -> Unit,
    startBeforeEnd: Boolean,
    printReport: (LocalDate, LocalDate, CommercialReportStyle) -> Unit,
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>,
    reportStyle: MutableState<CommercialReportStyle>,
) {
    // Neither action reads the dates when this row is composed. The helpers read the current state
    // values at click time, so the latest picker selections are always the ones sent.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The chosen path is combined with the current dates and style and passed on to
        // exportReport. canSave receives the same start-before-end flag that enables Print.
        PathPicker(
            onPath = { path -> exportWithDates(exportReport, startDate, endDate, reportStyle, path) },
            canSave = startBeforeEnd,
        )
        Button(
            onClick = { printWithDates(printReport, startDate, endDate, reportStyle) },
            enabled = startBeforeEnd,
        ) { Text(stringResource(Res.string.print)) }
    }
}

@Composable
private fun ReportDateFields(
    today: LocalDate,
    reportStyle: MutableState<CommercialReportStyle>,
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One segmented button is built per CommercialReportStyle entry. itemShape(i, size) gives
        // the first and last buttons their rounded outer corners, so the row updates by itself if
        // entries change.
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            CommercialReportStyle.entries.forEachIndexed { i, v ->
                SegmentedButton(
                    selected = getReportStyle(reportStyle) == v,
                    onClick = { setReportStyle(v, reportStyle) },
                    shape = SegmentedButtonDefaults.itemShape(i, CommercialReportStyle.entries.size),
                ) {
                    ReportStyleLabel(v)
                }
            }
        }
        // The start picker is given the earlier of the end date and today as its upper bound. The
        // end picker is bounded below by the start date and above by today. Example: with the end
        // date set a week back, the start date cannot be later than that day.
        DatePickerField(
            date = getStartDate(startDate),
            onDateSelected = { updateStartDate(startDate, it) },
            label = Res.string.start_date,
            maxDate = minOf(getEndDate(endDate), today),
        )
        DatePickerField(
            date = getEndDate(endDate),
            onDateSelected = { updateEndDate(endDate, it) },
            label = Res.string.end_date,
            minDate = getStartDate(startDate),
            maxDate = today,
        )
    }
}

@Composable
private fun ReportStyleLabel(v: CommercialReportStyle) {
    Text(stringResource(reportStyleLabel(v)))
}

@Composable
private fun LicensePicture(
    modifier: Modifier,
    picture: Picture,
    label: String,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied both to this column and, extended, to the picture inside
    // it.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives the picture whatever column height the spacer and the label leave over.
        // clickable is the last modifier, so taps on the picture call onClick.
        PictureView(
            picture = picture,
            modifier = modifier
                .shadow(16.dp, MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surface)
                .clip(MaterialTheme.shapes.medium)
                .fillMaxWidth()
                .weight(1f)
                .clickable { onClick() },
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun CustomerInfoItem(
    customer: Customer?,
    viewPicture: (Picture) -> Unit,
) {
    // The picture block appears only when a customer is loaded and that customer has a picture.
    customer?.picture?.let { picture ->
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The size cap and the 1.5 aspect ratio work together. A 500dp width would need about
            // 333dp of height, which exceeds the 240dp cap, so the picture settles at 360dp by
            // 240dp.
            LicensePicture(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(8.dp)
                    .sizeIn(maxWidth = 500.dp, maxHeight = 240.dp)
                    .aspectRatio(1.5f),
                picture = picture,
                label = stringResource(Res.string.id),
                onClick = {
                    selectPicture(viewPicture, picture)
                },
            )
        }
    }
    // This line is always shown. It falls back to an empty argument when the customer or its
    // createdAt is null.
    Text(
        stringResource(Res.string.created_at, customer?.createdAt?.formatDateTime() ?: ""),
        Modifier.padding(horizontal = 16.dp),
    )
    // Each following field is emitted only when it is non-null, so missing phone, licence or
    // address parts leave no blank lines.
    customer?.phoneNumber?.let {
        Text(
            stringResource(Res.string.phone_value, it),
            Modifier.padding(horizontal = 16.dp),
        )
    }
    customer?.licenseNumber?.let {
        Text(
            stringResource(Res.string.id_number, it),
            Modifier.padding(horizontal = 16.dp),
        )
    }
    customer?.address?.address1?.let {
        Text(
            it,
            Modifier.padding(horizontal = 16.dp),
        )
    }
    customer?.address?.address2?.let {
        Text(
            it,
            Modifier.padding(horizontal = 16.dp),
        )
    }
    // address3() is a function on the address. Only this last line gets bottom padding, which
    // separates the info block from the next list item.
    customer?.address?.address3()?.let {
        Text(
            it,
            Modifier.padding(start = 16.dp, bottom = 8.dp),
        )
    }
}

@Composable
private fun UpcomingPurchaseRow() {
    // This row takes no data from the view model and shows the same content for every customer.
    ListItem(
        headlineContent = {
            Text(stringResource(Res.string.upcoming_purchases))
        },
        trailingContent = {
            IconButton(onClick = { }, enabled = false) {
                Icon(Icons.Default.Add, stringResource(Res.string.create))
            }
        },
    )
}

/**
 * The extension is declared on RowScope, so the three actions are laid out in the caller's row.
 * Every button is disabled while the UI state reports busy.
 */
@Composable
private fun RowScope.TopBarActions(
    selectForMerge: () -> Unit,
    showDeleteDialog: MutableState<Boolean>,
    customerState: State<CustomerViewUiState>,
    editCustomer: () -> Unit,
    showReportDialog: MutableState<Boolean>,
) {
    IconButton(
        onClick = { openReportDialog(showReportDialog) },
        enabled = !getCustomerState(customerState).busy,
    ) {
        Icon(Icons.Default.DateRange, stringResource(Res.string.print_report))
    }
    IconButton(
        onClick = editCustomer,
        enabled = !getCustomerState(customerState).busy,
    ) {
        Icon(Icons.Default.Edit, stringResource(Res.string.edit))
    }
    Box {
        // The menu's open flag is remembered inside this Box, so it belongs to this menu alone and
        // is not shared with the screen.
        var expanded = remember { mutableStateOf(false) }
        IconButton(
            onClick = { toggleDropdown(expanded) },
            enabled = !getCustomerState(customerState).busy,
        ) {
            Icon(Icons.Default.MoreVert, stringResource(Res.string.more))
        }
        // The menu is shown while expanded is true. Tapping outside calls hideDropdown.
        DropdownMenu(expanded = isDropdownOpen(expanded), onDismissRequest = { hideDropdown(expanded) }) {
            // The menu is hidden before the merge callback runs, so it is already closed if that
            // callback navigates away.
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.merge)) },
                onClick = {
                    hideAndInvoke(selectForMerge, expanded)
                },
            )
            // Delete only closes the menu and opens the confirmation dialog. The customer is
            // removed only after confirmDelete runs.
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.delete)) },
                onClick = {
                    dismissAndShowDelete(expanded, showDeleteDialog)
                },
            )
        }
    }
}

/**
 * Runs the given callback once and returns nothing.
 */
private fun invokeAction(action: () -> Unit) {
    action()
}

/**
 * The order matters: the menu is closed before the action runs.
 */
private fun hideAndInvoke(action: () -> Unit, expanded: MutableState<Boolean>) {
    hideDropdown(expanded)
    invokeAction(action)
}

/**
 * The menu flag and the dialog flag change in the same click, so the next recomposition shows the
 * dialog without the menu.
 */
private fun dismissAndShowDelete(expanded: MutableState<Boolean>, showDeleteDialog: MutableState<Boolean>) {
    hideDropdown(expanded)
    setDeleteDialogOpen(showDeleteDialog, true)
}

/**
 * Reading State.value from a composable subscribes that composable to changes. The helpers below
 * are plain get/set wrappers over .value.
 */
private fun getCustomerState(customerState: State<CustomerViewUiState>) = customerState.value

private fun isDropdownOpen(expanded: MutableState<Boolean>) = expanded.value

private fun setDropdownOpen(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun isDeleteDialogOpen(showDeleteDialog: MutableState<Boolean>) = showDeleteDialog.value

private fun setDeleteDialogOpen(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteDialog.value = value
}

private fun isReportDialogOpen(showReportDialog: MutableState<Boolean>) = showReportDialog.value

private fun setReportDialogOpen(showReportDialog: MutableState<Boolean>, value: Boolean) {
    showReportDialog.value = value
}

private fun getStartDate(startDate: MutableState<LocalDate>) = startDate.value

private fun setStartDate(startDate: MutableState<LocalDate>, value: LocalDate) {
    startDate.value = value
}

private fun getEndDate(endDate: MutableState<LocalDate>) = endDate.value

private fun setEndDate(endDate: MutableState<LocalDate>, value: LocalDate) {
    endDate.value = value
}

private fun getReportStyle(reportStyle: MutableState<CommercialReportStyle>) = reportStyle.value

private fun setReportStyle(value: CommercialReportStyle, reportStyle: MutableState<CommercialReportStyle>) {
    reportStyle.value = value
}

private fun openReportDialog(showReportDialog: MutableState<Boolean>) {
    setReportDialogOpen(showReportDialog, true)
}

/**
 * Flips the flag: a closed menu opens and an open one closes.
 */
private fun toggleDropdown(expanded: MutableState<Boolean>) {
    setDropdownOpen(expanded, !isDropdownOpen(expanded))
}

private fun hideDropdown(expanded: MutableState<Boolean>) {
    setDropdownOpen(expanded, false)
}

private fun dismissDeleteDialog(showDeleteDialog: MutableState<Boolean>) {
    setDeleteDialogOpen(showDeleteDialog, false)
}

private fun dismissReportDialog(showReportDialog: MutableState<Boolean>) {
    setReportDialogOpen(showReportDialog, false)
}

/**
 * The dialog is closed first, then the view model is asked to delete the customer.
 */
private fun confirmDelete(viewModel: CustomerViewModel, showDeleteDialog: MutableState<Boolean>) {
    setDeleteDialogOpen(showDeleteDialog, false)
    viewModel.deleteCustomer()
}

private fun exportWithDates(
    exportReport: (Path, LocalDate, LocalDate, CommercialReportStyle) -> Unit,
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>,
    reportStyle: MutableState<CommercialReportStyle>,
    path: Path,
) {
    exportReport(path, getStartDate(startDate), getEndDate(endDate), getReportStyle(reportStyle))
}

private fun printWithDates(
    printReport: (LocalDate, LocalDate, CommercialReportStyle) -> Unit,
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>,
    reportStyle: MutableState<CommercialReportStyle>,
) {
    printReport(getStartDate(startDate), getEndDate(endDate), getReportStyle(reportStyle))
}

/**
 * The dialog flag is cleared before the view model call, so the dialog and its remembered dates
 * are dropped whatever printReport then does.
 */
private fun printReport(
    viewModel: CustomerViewModel,
    showReportDialog: MutableState<Boolean>,
    startDate: LocalDate,
    endDate: LocalDate,
    style: CommercialReportStyle,
) {
    setReportDialogOpen(showReportDialog, false)
    viewModel.printReport(startDate, endDate, style)
}

/**
 * Same order as printReport: close the dialog first, then hand the chosen path, dates and style to
 * the view model.
 */
private fun exportReport(
    viewModel: CustomerViewModel,
    showReportDialog: MutableState<Boolean>,
    path: Path,
    startDate: LocalDate,
    endDate: LocalDate,
    style: CommercialReportStyle,
) {
    setReportDialogOpen(showReportDialog, false)
    viewModel.exportReport(path, startDate, endDate, style)
}

/**
 * A null date leaves the state untouched, so clearing a picker never empties the range.
 */
private fun updateStartDate(startDate: MutableState<LocalDate>, date: LocalDate?) {
    if (date != null) {
        setStartDate(startDate, date)
    }
}

/**
 * The same null rule applies to the end date.
 */
private fun updateEndDate(endDate: MutableState<LocalDate>, date: LocalDate?) {
    if (date != null) {
        setEndDate(endDate, date)
    }
}

/**
 * Only the ticket's id is passed to the callback, not the ticket itself.
 */
private fun selectTicket(ticketClicked: (TicketId) -> Unit, it: Ticket) {
    ticketClicked(it.id)
}

/**
 * Passes the tapped picture unchanged to the viewer callback.
 */
private fun selectPicture(viewPicture: (Picture) -> Unit, it: Picture) {
    viewPicture(it)
}

private fun reportStyleLabel(v: CommercialReportStyle): StringResource {
    // The when is used as an expression, so the compiler requires a branch for every
    // CommercialReportStyle entry. A new style must be given a label here.
    val label = when (v) {
        CommercialReportStyle.ByCommodity -> Res.string.by_commodity
        CommercialReportStyle.ByTicket -> Res.string.by_ticket
    }
    return label
}

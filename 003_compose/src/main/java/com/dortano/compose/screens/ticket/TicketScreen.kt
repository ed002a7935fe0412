/*
 * Builds the ticket screen: it shows a ticket's header, dates and items, offers actions that
 * depend on the ticket's status and edit rules, and sends navigation back to the caller.
 * TicketScreen collects the view model's state and renders EditTicketScreen. It also shows
 * organization-settings messages in a snackbar host shared with the scaffold, and routes one-shot
 * navigation events to callbacks, clearing each one afterwards. EditTicketScreen adds the title,
 * the top and bottom action bars and three dialogs. Local flags drive two of the dialogs, and
 * view-model state drives the zero-price warning. TicketContent and the small card composables
 * below it read the same ticket, and most of them decide whether they are enabled through
 * TicketRules.canEdit.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.TicketItemList
import com.dortano.compose.util.statusLabel
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.leads.lookup.LeadsLookupResult
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.util.FormatStyle
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.close_date
import com.dortano.compose.generated.resources.close_ticket
import com.dortano.compose.generated.resources.description
import com.dortano.compose.generated.resources.do_not_buy_found
import com.dortano.compose.generated.resources.do_not_buy_no_problems
import com.dortano.compose.generated.resources.do_not_buy_not_found
import com.dortano.compose.generated.resources.new_ticket
import com.dortano.compose.generated.resources.ticket_date
import com.dortano.compose.generated.resources.ticket_payment_action
import com.dortano.compose.generated.resources.ticket_title
import com.dortano.compose.generated.resources.void_ticket_text
import com.dortano.compose.generated.resources.void_ticket_title
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ItemId
import com.dortano.core.model.Permission
import com.dortano.core.model.Picture
import com.dortano.core.model.QuickWord
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketRules
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.displayNumber
import com.dortano.core.navigation.ticket.TicketEvent
import org.jetbrains.compose.resources.stringResource

/**
 * Entry point for the screen. The editor gets most callbacks directly. onDismiss and onPayment run
 * only through view-model events, and onAction serves both as the scaffold's back action and as
 * the handler for TicketEvent.Back.
 */
@Composable
fun TicketScreen(
    actions: TicketViewModel,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
    onItemAction: (ItemId) -> Unit,
    onCustomerAction: (CustomerId) -> Unit,
    onSelectCustomer: () -> Unit,
    onVehicleClick: (VehicleId) -> Unit,
    onAddVehicle: (CustomerId) -> Unit,
    onBusinessClientClick: (CustomerId) -> Unit,
    onSelectBusinessClient: () -> Unit,
    onPictureClick: (Picture) -> Unit,
    onTakePicture: () -> Unit,
    onPayment: (TicketId) -> Unit
) {
    // Reading .value during composition subscribes this function, so every new state recomposes it
    // and re-evaluates the event and message below.
    val ticketState = actions.state.collectAsState().value
    // Remembered so the same host survives recomposition. The scaffold displays its snackbars and
    // HandleMessageEffect posts to it, so both must share this one instance.
    val snackbarHostState = remember { SnackbarHostState() }

    EditTicketScreen(
        actions = actions,
        snackbarHostState = snackbarHostState,
        onBack = onAction,
        onCustomerClick = onCustomerAction,
        onSelectCustomer = onSelectCustomer,
        onVehicleClick = onVehicleClick,
        onAddVehicle = onAddVehicle,
        onBusinessClientClick = onBusinessClientClick,
        onSelectBusinessClient = onSelectBusinessClient,
        onItemClick = onItemAction,
        onPictureClick = onPictureClick,
        onTakePicture = onTakePicture
    )

    // Only the head of the list is handed over, and it is null when the list is empty. After it is
    // shown, the item is passed back through onOrganizationSettingsShown, and any further message
    // depends on the state the view model emits next.
    val organizationSettings = ticketState.organizationSettings.firstOrNull()
    HandleMessageEffect(organizationSettings, snackbarHostState, clearMessage = {
        actions.onOrganizationSettingsShown(it)
    })

    // Handle navigation events
    val event = ticketState.event
    // Keyed on the event, so the effect restarts whenever the event value changes. A null event
    // does nothing.
    LaunchedEffect(event) {
        event?.let {
            when (it) {
                TicketEvent.Back -> onAction()
                is TicketEvent.ItemClicked -> onItemAction(it.id)
                is TicketEvent.CustomerClicked -> onCustomerAction(it.id)
                TicketEvent.Dismiss -> onDismiss()
                is TicketEvent.Payment -> onPayment(it.ticketId)
            }
            // Called after the matching callback has run, so the view model learns the event was
            // handled only once navigation has been requested.
            actions.clearEvent()
        }
    }
}

/**
 * EditTicketScreen - Full ticket editing UI
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditTicketScreen(
    actions: TicketViewModel,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onCustomerClick: (CustomerId) -> Unit,
    onSelectCustomer: () -> Unit,
    onVehicleClick: (VehicleId) -> Unit,
    onAddVehicle: (CustomerId) -> Unit,
    onBusinessClientClick: (CustomerId) -> Unit,
    onSelectBusinessClient: () -> Unit,
    onItemClick: (ItemId) -> Unit,
    onPictureClick: (Picture) -> Unit,
    onTakePicture: () -> Unit
) {
    // The ticket comes from its own flow rather than from state, so the header, content and
    // dialogs below all read this ticket while flags such as payment and management come from
    // state.
    val ticketState = actions.state.collectAsState().value
    val ticket = actions.ticket.collectAsState().value
    val ticketAction = if (ticket != null) {
        // Kotlin's uppercase() does not depend on the device locale, so the status label
        // upper-cases the same way everywhere.
        val status = stringResource(ticket.status.statusLabel()).uppercase()
        // The title is built from the readable id ("--" when absent), the upper-cased status
        // label, and the description after " - " when it is not blank. For example, with id 42, a
        // status labelled "Open" and the description "scale", the values passed in are "42" and "OPEN",
        // and " - scale" is appended.
        stringResource(Res.string.ticket_title, ticket.displayNumber ?: "--", status) +
            if (!ticket.description.isNullOrBlank()) " - " + ticket.description else ""
    } else {
        // Without a loaded ticket, the title falls back to the plain new-ticket string and no
        // number or status appears.
        stringResource(Res.string.new_ticket)
    }

    // Dialog state
    var showVoidTicketDialog by remember { mutableStateOf(false) }
    // A non-null value both opens the description dialog and says what the confirmed text is for.
    // Hold sets it to holdTicket and the edit icon sets it to updateDescription, so one dialog
    // serves both actions.
    var pendingDescriptionAction by remember { mutableStateOf<((String) -> Unit)?>(null) }

    // The scaffold receives four slots: the title, the bottom bar of status actions, the top
    // actions (description, print, more menu) and the ticket content.
    ScreenScaffold(
        title = ticketAction,
        snackbarHostState = snackbarHostState,
        navigateBack = onBack,
        bottomBar = {
            // Action buttons at bottom
            Row { TicketActionButtons(
                ticket = ticket,
                canPay = ticketState.isPaymentOptionEnabled,
                onHold = { pendingDescriptionAction = { actions.holdTicket(it) } },
                onReopen = { actions.reopenTicket() },
                onVoid = { showVoidTicketDialog = true },
                onPayment = { actions.createPayment() }
            ) }
        },
        actions = {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = TicketScreenComposables.editDescriptionTooltip,
                state = rememberTooltipState()
            ) {
                // Description editing follows TicketRules.canEdit. Printing has no such check.
                IconButton(
                    onClick = { pendingDescriptionAction = { actions.updateDescription(it) } },
                    enabled = TicketRules.canEdit(ticket),
                    content = TicketScreenComposables.editDescriptionIcon
                )
            }
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = TicketScreenComposables.printTicketTooltip,
                state = rememberTooltipState()
            ) {
                IconButton(onClick = { actions.printTicket() }, content = TicketScreenComposables.printTicketIcon)
            }
            // Dynamic action menu
            if (ticketState.canManageTicket && ticket != null && TicketRules.canDismiss(ticket)) {
                // Remembered inside the if, so when the menu's condition turns false this state
                // leaves composition. The menu starts closed the next time the condition holds.
                var showMoreMenu by remember { mutableStateOf(false) }
                // Each tap toggles the menu, and tapping outside closes it through
                // onDismissRequest.
                IconButton(
                    onClick = { showMoreMenu = !showMoreMenu }
                ) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = null
                    )
                }
                DropdownMenu(
                    expanded = showMoreMenu,
                    onDismissRequest = { showMoreMenu = false }
                ) {
                    // The menu has a single entry, and it calls dismissTicket. It exists only when
                    // the user can manage the ticket and TicketRules.canDismiss allows it.
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.close_ticket)) },
                        onClick = { actions.dismissTicket() }
                    )
                }
            }
        },
        content = {
            TicketContent(
                actions = actions,
                ticket = ticket,
                onTakePicture = onTakePicture,
                onPictureClick = onPictureClick,
                onItemClick = onItemClick,
                onCustomerClick = onCustomerClick,
                onSelectCustomer = onSelectCustomer,
                onVehicleClick = onVehicleClick,
                onAddVehicle = onAddVehicle,
                onBusinessClientClick = onBusinessClientClick,
                onSelectBusinessClient = onSelectBusinessClient
            )
        }
    )

    // Show void ticket dialog
    if (showVoidTicketDialog) {
        // Confirming hands off to actions.voidTicket(), which leaves the screen once the ticket is
        // voided. Only the dismiss path resets the local flag.
        VoidTicketDialog(
            onDismiss = { showVoidTicketDialog = false },
            onConfirm = { actions.voidTicket() }
        )
    }

    // The dialog is composed only while an action is pending. Setting the action back to null
    // removes the dialog and its remembered input together.
    if (pendingDescriptionAction != null) {
        val description = ticket?.description ?: ""
        // Collected only while the dialog is open. Until the flow emits, the list starts empty, so
        // the dialog can appear before any suggestions arrive.
        val suggestions = actions.descriptionSuggestions.collectAsState(emptyList()).value
        // The pending action is invoked before it is set to null, because the confirm lambda reads
        // it at that moment. The initial text is the ticket's description, or empty when there is
        // no ticket or no description.
        DescriptionDialog(
            text = description,
            suggestions = suggestions,
            onDismiss = { pendingDescriptionAction = null },
            onConfirm = {
                pendingDescriptionAction?.invoke(it)
                pendingDescriptionAction = null
            }
        )
    }

    // Driven only by view-model state, so the dialog stays on screen until the view model turns
    // the flag off after dismissZeroPriceWarning or confirmZeroPrice.
    if (ticketState.showZeroPriceWarning) {
        ZeroPriceWarningDialog(
            onDismiss = { actions.dismissZeroPriceWarning() },
            onConfirm = { actions.confirmZeroPrice() }
        )
    }
}

/**
 * Lays out the ticket body from top to bottom: a header row of picture, fingerprint and
 * customer/vehicle/business client cards, then the created and closed dates, an optional add-item
 * button, and the item list. It collects the view-model state itself, for the customer check and
 * the create option.
 */
@Composable
fun TicketContent(
    actions: TicketViewModel,
    ticket: Ticket?,
    onTakePicture: () -> Unit,
    onPictureClick: (Picture) -> Unit,
    onItemClick: (ItemId) -> Unit,
    onCustomerClick: (CustomerId) -> Unit,
    onSelectCustomer: () -> Unit,
    onVehicleClick: (VehicleId) -> Unit,
    onAddVehicle: (CustomerId) -> Unit,
    onBusinessClientClick: (CustomerId) -> Unit,
    onSelectBusinessClient: () -> Unit
) {
    val ticketState = actions.state.collectAsState().value

    // fillMaxSize lets the item list at the bottom, weighted 1f, take whatever height the header,
    // dates and button leave.
    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // Header section with picture/fingerprint and customer action
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The picture itself is the click target only when one exists. Taking a new one goes
            // through onTakePicture, which TicketPicture offers only when the ticket can be
            // edited.
            TicketPicture(
                ticket?.picture,
                TicketRules.canEdit(ticket),
                { ticket?.picture?.let { onPictureClick(it) } },
                onTakePicture
            )
            // A fingerprint card appears only when the ticket has a signature. Otherwise the
            // header goes straight from picture to customer column.
            ticket?.signature?.let {
                TicketFingerprint(it)
            }
            // Customer, vehicle and business client cards stack in this column, each 40dp high and
            // spaced 8dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    // Customer check button
                    ticketState.customerCheckStatus?.let { status ->
                        CustomerCheckDoNotBuyBox(
                            status = status
                        )
                        // The gap exists only together with the check box, so without a lookup
                        // result the customer card starts at the row's edge.
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // weight(1f) gives the customer card all the row width left after the optional
                    // check box.
                    TicketCustomer(
                        modifier = Modifier.weight(1f),
                        ticket = ticket,
                        onCustomerClick = onCustomerClick,
                        onCustomerAction = onSelectCustomer,
                        onCustomerRemove = { actions.removeCustomer() }
                    )
                }
                // Clicking an empty vehicle card passes the driver's id to onAddVehicle, so adding
                // a vehicle depends on a customer being set first.
                TicketVehicle(
                    ticket = ticket,
                    onVehicleClick = onVehicleClick,
                    onCustomerClick = onAddVehicle,
                    onRemove = { actions.setVehicle(null) }
                )
                TicketBusinessClient(
                    ticket = ticket,
                    onClientClick = onBusinessClientClick,
                    onClientAction = onSelectBusinessClient,
                    onRemove = { actions.setBusinessClient(null) }
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Shows the creation time in the short format, or "--" when there is no ticket or no
        // creation time.
        Text(
            text = stringResource(
                Res.string.ticket_date,
                ticket?.createdAt?.let { DateFormatter.format(it, style = FormatStyle.SHORT) } ?: "--"
            ),
            modifier = Modifier.padding(horizontal = AppSpacing.small),
            style = MaterialTheme.typography.bodySmall
        )
        // modifiedAt counts as the close date only once the ticket can no longer be edited. An
        // editable ticket with modifiedAt set still shows "--".
        Text(
            text = stringResource(
                Res.string.close_date,
                ticket?.takeUnless { TicketRules.canEdit(it) }?.modifiedAt?.let { DateFormatter.format(it, style = FormatStyle.SHORT) } ?: "--"
            ),
            modifier = Modifier.padding(horizontal = AppSpacing.small),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Both conditions must hold: a ticket that canEdit rejects gets no add-item button even
        // when creating is enabled.
        if (TicketRules.canEdit(ticket) && ticketState.isCreateOptionEnabled) {
            Button(
                onClick = { actions.addItem() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.small),
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
                content = TicketScreenComposables.actionText
            )
        }
        // Keeps the same 16dp gap above the item list whether or not the add-item button is shown.
        Spacer(modifier = Modifier.height(16.dp))

        // Items list
        TicketItemList(
            ticket,
            { item -> onItemClick(item.id) },
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            PaddingValues(horizontal = AppSpacing.small, vertical = 8.dp)
        )
    }
}

/**
 * Covers three cases. With a picture, an elevated card opens it, and its body gets canEdit and
 * onTakePicture. With no picture on an editable ticket, a plain card takes one. With no picture on
 * a locked ticket, nothing is drawn, so the header row starts with the next element.
 */
@Composable
private fun TicketPicture(
    picture: Picture?,
    canEdit: Boolean,
    onClick: () -> Unit,
    onTakePicture: () -> Unit
) {
    if (picture != null) {
        // TicketPictureBody returns a content lambda, which is invoked with the card's scope as
        // receiver.
        ElevatedCard(
            onClick = onClick,
            modifier = Modifier.size(136.dp)
        ) { TicketPictureBody(picture, canEdit, onTakePicture)(this) }
    } else if (canEdit) {
        Card(
            onClick = onTakePicture,
            modifier = Modifier.size(136.dp),
            content = TicketScreenComposables.iconTooltipBox
        )
    }
}

/**
 * The fingerprint card is fixed at 120dp, slightly smaller than the 136dp picture card, and has no
 * click handler.
 */
@Composable
private fun TicketFingerprint(
    picture: Picture
) {
    ElevatedCard(
        modifier = Modifier.size(120.dp)
    ) { TicketFingerprintBody(picture)(this) }
}

/**
 * The customer card is enabled when a customer exists or the ticket is editable. A locked ticket
 * with a customer still lets the user open that customer, while a locked ticket without one gives
 * a disabled card.
 */
@Composable
private fun TicketCustomer(
    modifier: Modifier,
    ticket: Ticket?,
    onCustomerClick: (CustomerId) -> Unit,
    onCustomerAction: () -> Unit,
    onCustomerRemove: () -> Unit
) {
    val selectedCustomer = ticket?.driver
    Card(
        onClick = { if (selectedCustomer != null) onCustomerClick(selectedCustomer.id) else onCustomerAction() },
        modifier = modifier.height(40.dp),
        enabled = (selectedCustomer != null || TicketRules.canEdit(ticket))
    ) {
        // The body is drawn only when a ticket exists, so with no ticket the card stays empty.
        ticket?.let { TicketCustomerBody(selectedCustomer, it, onCustomerRemove)(this) }
    }
}

/**
 * The vehicle card is enabled only when the ticket is editable and has a driver. Unlike the
 * customer card, an existing vehicle cannot be opened on a locked ticket.
 */
@Composable
private fun TicketVehicle(
    ticket: Ticket?,
    onVehicleClick: (VehicleId) -> Unit,
    onCustomerClick: (CustomerId) -> Unit,
    onRemove: () -> Unit
) {
    val selectedVehicle = ticket?.vehicle
    Card(
        onClick = {
            if (selectedVehicle != null) {
                onVehicleClick(selectedVehicle.id)
            } else {
                // The enabled check already requires a driver. If the driver is nevertheless null
                // at click time, the safe call makes the click do nothing.
                ticket?.driver?.let { onCustomerClick(it.id) }
            }
        },
        modifier = Modifier
            .height(40.dp)
            .fillMaxWidth(),
        enabled = (TicketRules.canEdit(ticket) && ticket?.driver != null)
    ) { TicketVehicleContent(ticket, selectedVehicle, onRemove)(this) }
}

/**
 * Uses the ticket's vendor. The card opens the selected client or starts a selection, but only
 * while the ticket is editable.
 */
@Composable
private fun TicketBusinessClient(
    ticket: Ticket?,
    onClientClick: (CustomerId) -> Unit,
    onClientAction: () -> Unit,
    onRemove: () -> Unit
) {
    val selectedClient = ticket?.vendor
    Card(
        onClick = { if (selectedClient != null) onClientClick(selectedClient.id) else onClientAction() },
        modifier = Modifier
            .height(40.dp)
            .fillMaxWidth(),
        enabled = TicketRules.canEdit(ticket)
    ) {
        ticket?.let { TicketBusinessClientContent(selectedClient, it, onRemove)(this) }
    }
}

/**
 * Shows the lookup result as a 40dp card next to the customer, tinted with the error colour when a
 * do-not-buy entry was found. Only NotFound, DoNotBuyFound and NoProblems enable it. Any other
 * result leaves the card disabled, so its dialog cannot open.
 */
@Composable
private fun CustomerCheckDoNotBuyBox(
    status: LeadsLookupResult
) {
    // A local flag, so each check box owns its dialog and the view model is not involved in
    // opening or closing it.
    var showDialog by remember { mutableStateOf(false) }
    val containerColor = if (status is LeadsLookupResult.DoNotBuyFound) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.surface
    }

    Card(
        onClick = { showDialog = true },
        modifier = Modifier.height(40.dp),
        enabled = status is LeadsLookupResult.NotFound ||
            status is LeadsLookupResult.DoNotBuyFound ||
            status is LeadsLookupResult.NoProblems,
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) { CustomerCheckDoNotBuyBoxContent(status)(this) }

    // The dialog gets the same status the card shows, so its text always matches the card's
    // colour.
    if (showDialog) {
        DoNotBuyDialog(
            status = status,
            onDismiss = { showDialog = false }
        )
    }
}

/**
 * Offers a single confirm button, which simply dismisses the dialog.
 */
@Composable
private fun DoNotBuyDialog(
    status: LeadsLookupResult,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DoNotBuyDialogContent(onDismiss) },
        title = TicketScreenComposables.customerDoNotBuyText,
        text = { Text(doNotBuyText(status)) }
    )
}

/**
 * DoNotBuyFound uses its own message, or the generic found text when the message is null.
 * NoProblems is matched by equality, not by type. Every other result, NotFound included, gets the
 * not-found text.
 */
@Composable
private fun doNotBuyText(status: LeadsLookupResult): String = when (status) {
    is LeadsLookupResult.DoNotBuyFound -> status.message ?: stringResource(Res.string.do_not_buy_found)
    LeadsLookupResult.NoProblems -> stringResource(Res.string.do_not_buy_no_problems)
    else -> stringResource(Res.string.do_not_buy_not_found)
}

// Action buttons at bottom
@Composable
fun RowScope.TicketActionButtons(
    ticket: Ticket?,
    canPay: Boolean,
    onHold: () -> Unit,
    onReopen: () -> Unit,
    onVoid: () -> Unit,
    onPayment: () -> Unit
) {
    // Builds the bottom bar from left to right: void, then hold or reopen, a flexible gap, then
    // payment, with small spacing at both ends. With no ticket, only the payment slot logic runs,
    // and that also needs a ticket.
    Spacer(modifier = Modifier.width(AppSpacing.small))
    if (ticket != null) {
        // A voided ticket gets no void button, but the hold or reopen button below is still
        // decided on its own.
        if (ticket.status != TicketStatus.VOIDED) {
            OutlinedButton(
                onClick = onVoid,
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
                content = TicketScreenComposables.headerSection
            )
        }
        // The 8dp gap follows whenever a ticket exists, even when the void button is hidden.
        Spacer(modifier = Modifier.width(8.dp))
        // An editable ticket shows Hold, which opens the description dialog. A locked ticket shows
        // Reopen instead, so exactly one of the two appears.
        if (TicketRules.canEdit(ticket)) {
            FilledTonalButton(
                onClick = onHold,
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
                content = TicketScreenComposables.infoSection
            )
        } else {
            OutlinedButton(onClick = onReopen, content = TicketScreenComposables.dialogButtonText)
        }
    }
    // The weighted spacer pushes the payment button to the end of the row.
    Spacer(modifier = Modifier.weight(1f))
    if (canPay) {
        // Payment needs both canPay and a status of OPEN, HELD or CLOSED. For example, a VOIDED
        // ticket never shows it, even when canPay is true.
        if (ticket != null &&
            (ticket.status == TicketStatus.OPEN ||
                ticket.status == TicketStatus.HELD ||
                ticket.status == TicketStatus.CLOSED)
        ) {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(Res.string.ticket_payment_action)) },
                icon = TicketScreenComposables.emptyIcon,
                onClick = onPayment
            )
        }
    }
    Spacer(modifier = Modifier.width(AppSpacing.small))
}

// Dialogs
@Composable
private fun VoidTicketDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The confirm button hands off to voidTicket, while the dismiss button and an outside tap both
    // clear the local flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { VoidTicketConfirmButton(onConfirm)() },
        dismissButton = { VoidTicketDialogContent(onDismiss)() },
        title = { Text(stringResource(Res.string.void_ticket_title)) },
        text = { Text(stringResource(Res.string.void_ticket_text)) }
    )
}

/**
 * Both the confirm button and keyboard Done pass the edited text to onConfirm. The caller then
 * clears its pending action, so the dialog leaves composition, its remembered input is discarded,
 * and the next opening starts again from the ticket's description.
 */
@Composable
private fun DescriptionDialog(
    text: String,
    suggestions: List<QuickWord>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Remembered without a key, so the text is taken from the first composition only. A change to
    // the ticket's description while the dialog is open does not reset what the user typed. The cursor
    // starts at the end of the text: for "abc" the selection is TextRange(3).
    val inputValue = remember { mutableStateOf(TextFieldValue(text = text, selection = TextRange(text.length))) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DescriptionDialogConfirmButton { onConfirm(inputValue.value.text) }() },
        dismissButton = {
            TextButton(onClick = onDismiss, content = TicketScreenComposables.secondaryActionText)
        },
        title = { Text(stringResource(Res.string.description)) },
        // Tapping a quick word puts it into the text at the cursor; Done on the keyboard confirms.
        text = { DescriptionDialogContent(onConfirm, suggestions, inputValue) }
    )
}

@Composable
private fun ZeroPriceWarningDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Confirming and dismissing only report to the view model. Whether the dialog closes depends
    // on the showZeroPriceWarning flag it emits afterwards.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ZeroPriceWarningConfirmButton(onConfirm)() },
        dismissButton = { ZeroPriceWarningDialogContent(onDismiss)() },
        title = TicketScreenComposables.confirmPayingTicketText,
        text = TicketScreenComposables.zeroPriceWarningText
    )
}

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
import com.dortano.compose.util.LocalNullable
import com.dortano.compose.util.statusLabel
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.customercheck.model.CustomerCheckResult
import com.dortano.core.data.ticket.TicketRules
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.util.FormatStyle
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.close_date
import com.dortano.compose.generated.resources.new_ticket
import com.dortano.compose.generated.resources.ticket_date
import com.dortano.compose.generated.resources.ticket_title
import com.dortano.core.model.BusinessClientId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ItemId
import com.dortano.core.model.Permission
import com.dortano.core.model.Picture
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketRules
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.navigation.ticket.TicketActions
import com.dortano.core.navigation.ticket.TicketEvent
import org.jetbrains.compose.resources.stringResource

@Composable
fun TicketScreen(
    actions: TicketActions,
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
    onTakePicture: () -> Unit
) {
    val ticketState = actions.state.collectAsState().value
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

    // Only the first entry of the list is shown. The callback reports which settings entry was
    // displayed.
    val organizationSettings = ticketState.organizationSettings.firstOrNull()
    HandleMessageEffect(organizationSettings, snackbarHostState) {
        actions.onOrganizationSettingsShown(it)
    }

    // Handle navigation events
    val event = ticketState.event
    // Keyed on the event value, so the effect restarts only when the event changes. Clearing it
    // afterwards sets the key back to null. That lets the same object event, such as a second
    // Back, change the key again and fire once more.
    LaunchedEffect(event) {
        event?.let {
            when (it) {
                // Back uses the same callback that EditTicketScreen receives as onBack.
                TicketEvent.Back -> onAction()
                is TicketEvent.ItemClicked -> onItemAction(it.id)
                is TicketEvent.CustomerClicked -> onCustomerAction(it.id)
                TicketEvent.Dismiss -> onDismiss()
            }
            // Cleared only after the callback has run. The null key then relaunches the effect,
            // which does nothing because of the null check.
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
    actions: TicketActions,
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
    val ticketState = actions.state.collectAsState().value
    val ticket = actions.ticket.collectAsState().value
    // A null ticket is treated as a new ticket for the title.
    val ticketAction = if (ticket != null) {
        val status = stringResource(ticket.status.statusLabel()).uppercase()
        // The title is built from the readable id ("--" when absent), the upper-cased status
        // label, and the reason after " - " when it is not blank. For example, with id 42, a
        // status labelled "Open" and the reason "scale", the values passed in are "42" and "OPEN",
        // and " - scale" is appended.
        stringResource(Res.string.ticket_title, ticket.userReadableId?.toString() ?: "--", status) +
            if (!ticket.reason.isNullOrBlank()) " - " + ticket.reason else ""
    } else {
        stringResource(Res.string.new_ticket)
    }

    // Dialog state
    var showVoidTicketDialog by remember { mutableStateOf(false) }
    // Non-null means the description dialog is open. The lambda decides what the confirmed text is
    // used for, so one dialog serves both putting a ticket on hold and editing its description.
    var pendingDescriptionAction by remember { mutableStateOf<((String) -> Unit)?>(null) }

    ScreenScaffold(
        title = ticketAction,
        snackbarHostState = snackbarHostState,
        navigateBack = onBack,
        bottomBar = {
            // Action buttons at bottom
            TicketActionButtons(
                ticket = ticket,
                onHold = { pendingDescriptionAction = { actions.holdTicket(it) } },
                onReopen = { actions.reopenTicket() },
                onVoid = { showVoidTicketDialog = true },
                onPayment = { actions.createPayment() }
            )
        },
        actions = {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text("") } },
                state = rememberTooltipState()
            ) {
                // Description editing follows TicketRules.canEdit. Printing has no such check.
                IconButton(
                    onClick = { pendingDescriptionAction = { actions.updateDescription(it) } },
                    enabled = TicketRules.canEdit(ticket)
                ) { Text("") }
            }
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text("") } },
                state = rememberTooltipState()
            ) {
                IconButton(onClick = { actions.printTicket() }) { Text("") }
            }
            // Dynamic action menu
            if (ticketState.canManageTicket && ticket != null && TicketRules.canDismiss(ticket)) {
                // This state is remembered inside the condition. When the menu stops qualifying,
                // the state leaves composition and the menu comes back closed.
                var showMoreMenu by remember { mutableStateOf(false) }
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
                    DropdownMenuItem(
                        text = { Text("") },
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
        // Confirming hands off to actions.showVoidDialog(). Only the dismiss path resets the local
        // flag.
        VoidTicketDialog(
            onDismiss = { showVoidTicketDialog = false },
            onConfirm = { actions.showVoidDialog() }
        )
    }

    if (pendingDescriptionAction != null) {
        val description = ticket?.reason ?: ""
        val suggestions = actions.descriptionSuggestions.collectAsState(emptyList()).value
        // The pending action is invoked before it is set to null, because the confirm lambda reads
        // it at that moment. The initial text is the ticket's reason, or empty when there is no
        // ticket or no reason.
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

    // This dialog is driven entirely by the shared state flag, and both buttons report back
    // through actions.
    if (ticketState.showZeroPriceWarning) {
        ZeroPriceWarningDialog(
            onDismiss = { actions.dismissZeroPriceWarning() },
            onConfirm = { actions.confirmZeroPrice() }
        )
    }
}

@Composable
fun TicketContent(
    actions: TicketActions,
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
            TicketPicture(
                ticket?.picture,
                TicketRules.canEdit(ticket),
                { ticket?.picture?.let { onPictureClick(it) } },
                onTakePicture
            )
            ticket?.fingerprint?.let {
                TicketFingerprint(it)
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    // Customer check button
                    ticketState.customerCheckStatus?.let { status ->
                        CustomerCheckDoNotBuyBox(
                            status = status
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    TicketCustomer(
                        modifier = Modifier.weight(1f),
                        ticket = ticket,
                        onCustomerClick = onCustomerClick,
                        onCustomerAction = onSelectCustomer,
                        onCustomerRemove = { actions.removeCustomer() }
                    )
                }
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
        Text(
            text = stringResource(
                Res.string.ticket_date,
                ticket?.ticketDate?.let { DateFormatter.format(it, style = FormatStyle.SHORT) } ?: "--"
            ),
            modifier = Modifier.padding(horizontal = AppSpacing.small),
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = stringResource(
                Res.string.close_date,
                ticket?.closeDate?.let { DateFormatter.format(it, style = FormatStyle.SHORT) } ?: "--"
            ),
            modifier = Modifier.padding(horizontal = AppSpacing.small),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Adding items needs an editable ticket and the CREATE_ITEM permission.
        if (TicketRules.canEdit(ticket) && PermissionChecker.hasPermission(Permission.CREATE_ITEM)) {
            Button(
                onClick = { actions.addItem() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.small),
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding
            ) {
                Text("")
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Items list
        TicketItemList(
            ticket,
            false,
            { item -> onItemClick(item.id) },
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            PaddingValues(horizontal = AppSpacing.small, vertical = 8.dp)
        )
    }
}

@Composable
private fun TicketPicture(
    picture: Picture?,
    canEdit: Boolean,
    onClick: () -> Unit,
    onTakePicture: () -> Unit
) {
    // There are three cases. With a picture, a card opens it and offers a retake while editable.
    // With no picture, an editable ticket gets a capture card. Otherwise nothing is drawn, and the
    // row starts with the next element.
    if (picture != null) {
        ElevatedCard(
            onClick = onClick,
            modifier = Modifier.size(136.dp)
        ) {
            if (canEdit) {
                TextButton(onClick = onTakePicture) { Text("") }
            }
        }
    } else if (canEdit) {
        Card(
            onClick = onTakePicture,
            modifier = Modifier.size(136.dp)
        ) { Text("") }
    }
}

@Composable
private fun TicketFingerprint(
    picture: Picture
) {
    ElevatedCard(
        modifier = Modifier.size(120.dp)
    ) { Text("") }
}

@Composable
private fun TicketCustomer(
    modifier: Modifier,
    ticket: Ticket?,
    onCustomerClick: (CustomerId) -> Unit,
    onCustomerAction: () -> Unit,
    onCustomerRemove: () -> Unit
) {
    val selectedCustomer = ticket?.customer
    // Enabled when a customer is set, even on a ticket that cannot be edited, so the customer can
    // still be opened. With no customer, it is enabled only while editing, to pick one.
    Card(
        onClick = { if (selectedCustomer != null) onCustomerClick(selectedCustomer.id) else onCustomerAction() },
        modifier = modifier.height(40.dp),
        enabled = (selectedCustomer != null || TicketRules.canEdit(ticket))
    ) {
        Text("")
        // Removing the customer needs both a selected customer and an editable ticket.
        if (selectedCustomer != null && TicketRules.canEdit(ticket)) {
            TextButton(onClick = onCustomerRemove) { Text("") }
        }
    }
}

@Composable
private fun TicketVehicle(
    ticket: Ticket?,
    onVehicleClick: (VehicleId) -> Unit,
    onCustomerClick: (CustomerId) -> Unit,
    onRemove: () -> Unit
) {
    val selectedVehicle = ticket?.vehicle
    // Tapping opens the selected vehicle. With no vehicle, it passes the ticket's customer id on
    // to the add-vehicle callback. The card is enabled only when the ticket is editable and has a
    // customer, so the customer-less branch is never reached by a click.
    Card(
        onClick = {
            if (selectedVehicle != null) {
                onVehicleClick(selectedVehicle.id)
            } else {
                ticket?.customer?.let { onCustomerClick(it.id) }
            }
        },
        modifier = Modifier
            .height(40.dp)
            .fillMaxWidth(),
        enabled = (TicketRules.canEdit(ticket) && ticket?.customer != null)
    ) {
        Text("")
        if (selectedVehicle != null && TicketRules.canEdit(ticket)) {
            TextButton(onClick = onRemove) { Text("") }
        }
    }
}

@Composable
private fun TicketBusinessClient(
    ticket: Ticket?,
    onClientClick: (CustomerId) -> Unit,
    onClientAction: () -> Unit,
    onRemove: () -> Unit
) {
    val selectedClient = ticket?.vendor
    // Unlike the customer card, this card is disabled whenever the ticket cannot be edited, even
    // if a client is set.
    Card(
        onClick = { if (selectedClient != null) onClientClick(selectedClient.id) else onClientAction() },
        modifier = Modifier
            .height(40.dp)
            .fillMaxWidth(),
        enabled = TicketRules.canEdit(ticket)
    ) {
        Text("")
        if (selectedClient != null && TicketRules.canEdit(ticket)) {
            TextButton(onClick = onRemove) { Text("") }
        }
    }
}

@Composable
private fun CustomerCheckDoNotBuyBox(
    status: CustomerCheckResult
) {
    var showDialog by remember { mutableStateOf(false) }
    // Only a do-not-buy hit uses the error color. Every other result uses the surface color.
    val containerColor = if (status is CustomerCheckResult.DoNotBuyFound) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.surface
    }

    // Other result kinds render the box disabled, so its dialog cannot be opened for them.
    Card(
        onClick = { showDialog = true },
        modifier = Modifier.height(40.dp),
        enabled = status is CustomerCheckResult.NotFound ||
            status is CustomerCheckResult.DoNotBuyFound ||
            status is CustomerCheckResult.Passed,
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) { Text("") }

    if (showDialog) {
        DoNotBuyDialog(
            status = status,
            onDismiss = { showDialog = false }
        )
    }
}

@Composable
private fun DoNotBuyDialog(
    status: CustomerCheckResult,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("") }
        },
        title = { Text("") },
        text = { Text("") }
    )
}

// Action buttons at bottom
@Composable
fun RowScope.TicketActionButtons(
    ticket: Ticket?,
    onHold: () -> Unit,
    onReopen: () -> Unit,
    onVoid: () -> Unit,
    onPayment: () -> Unit
) {
    Spacer(modifier = Modifier.width(AppSpacing.small))
    if (ticket != null) {
        // Void is offered for any status except VOIDED. The spacer after it is drawn either way.
        if (ticket.status != TicketStatus.VOIDED) {
            OutlinedButton(
                onClick = onVoid,
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding
            ) { Text("") }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // An editable ticket offers hold. Any other existing ticket offers reopen instead.
        if (TicketRules.canEdit(ticket)) {
            FilledTonalButton(
                onClick = onHold,
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding
            ) { Text("") }
        } else {
            OutlinedButton(onClick = onReopen) { Text("") }
        }
    }
    // This weighted spacer pushes the payment button to the end of the bar.
    Spacer(modifier = Modifier.weight(1f))
    // The payment button needs the permission, an existing ticket, and a status of OPEN, HELD or
    // CLOSED.
    if (LocalNullable.current?.hasPermission(Permission.CREATE_PAYMENT) == true) {
        if (ticket != null &&
            (ticket.status == TicketStatus.OPEN ||
                ticket.status == TicketStatus.HELD ||
                ticket.status == TicketStatus.CLOSED)
        ) {
            ExtendedFloatingActionButton(
                text = { Text("") },
                icon = { },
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
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("") }
        },
        title = { Text("") },
        text = { Text("") }
    )
}

@Composable
private fun DescriptionDialog(
    text: String,
    suggestions: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Remembered without a key, so the text is taken from the first composition only. A change to
    // the ticket's reason while the dialog is open does not reset what the user typed. The cursor
    // starts at the end of the text: for "abc" the selection is TextRange(3).
    var inputValue by remember { mutableStateOf(TextFieldValue(text = text, selection = TextRange(text.length))) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(inputValue.text) }) { Text("") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("") }
        },
        title = { Text("") },
        text = {
            Column {
                TextField(
                    value = inputValue,
                    onValueChange = { inputValue = it }
                )
                // Tapping a suggestion confirms that suggestion directly and ignores whatever is
                // in the text field.
                suggestions.forEach { suggestion ->
                    TextButton(onClick = { onConfirm(suggestion) }) { Text(suggestion) }
                }
            }
        }
    )
}

@Composable
private fun ZeroPriceWarningDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("") }
        },
        title = { Text("") },
        text = { Text("") }
    )
}

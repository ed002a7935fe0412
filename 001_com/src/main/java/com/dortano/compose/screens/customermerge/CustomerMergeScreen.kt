/*
 * Shows two customer records so the user can pick which customer id to pass to the view model's
 * merge call, then reports the finished merge to the caller. CustomerMergeScreen reads the view
 * model's state and shows one of three things: a busy message, the two-card selector, or nothing
 * once the state is Done. A LaunchedEffect keyed on that state calls onDone with the resulting id
 * when Done arrives. CustomerMergeSelector works out which card is highlighted by comparing ids,
 * and CustomerCard lays out one customer's details. The current pick is local UI state that resets
 * whenever either customer changes.
 */
package com.dortano.compose.screens.customermerge

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSerializable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.address
import com.dortano.compose.generated.resources.born
import com.dortano.compose.generated.resources.customer_merge_screen_title
import com.dortano.compose.generated.resources.dl_number
import com.dortano.compose.generated.resources.email_value
import com.dortano.compose.generated.resources.merge_customers
import com.dortano.compose.generated.resources.phone_value
import com.dortano.compose.generated.resources.postcode_value
import com.dortano.compose.generated.resources.select_customer_merge
import com.dortano.compose.generated.resources.started_customer_date
import com.dortano.compose.generated.resources.unknown
import com.dortano.compose.generated.resources.account_number_value
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.components.LicensePicture
import com.dortano.core.common.util.toDisplayFormat
import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerId
import com.dortano.compose.screens.customermerge.CustomerMergeState.Busy
import com.dortano.compose.screens.customermerge.CustomerMergeState.Done
import com.dortano.compose.screens.customermerge.CustomerMergeState.ShowingCustomers
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource

@Composable
fun CustomerMergeScreen(
    viewModel: CustomerMergeViewModel,
    onDone: (CustomerId) -> Unit,
    navigateBack: () -> Unit,
) {
    // The value is read into a local val on each recomposition, so the when below can smart-cast
    // it to each state subtype.
    val state = viewModel.state.collectAsState().value
    ScreenScaffold(
        title = stringResource(Res.string.customer_merge_screen_title),
        navigateBack = navigateBack
    ) {
        when (state) {
            is Busy -> {
                // Busy carries a string resource, so the view model chooses which progress message
                // is shown.
                Text(text = stringResource(state.messageRes))
            }

            is ShowingCustomers -> {
                // Nil id means no customer has been picked yet
                var selectedCustomerId by rememberSerializable(state.customer1, state.customer2) {
                    // Keyed on both customers, so a new pair from the view model clears the pick
                    // back to NIL. Being saveable, the pick is restored after the screen's saved
                    // state is recreated.
                    mutableStateOf(CustomerId(Uuid.NIL))
                }
                SpacedColumn(modifier = Modifier.fillMaxSize()) {
                    CustomerMergeSelector(
                        customer1 = state.customer1,
                        customer2 = state.customer2,
                        selectedCustomerId = selectedCustomerId,
                        onSelect = { selectedCustomerId = it }
                    )
                    // The button is enabled only once a non-NIL id is picked. onClick repeats the
                    // same check, so NIL is never sent to mergeCustomers.
                    Button(
                        onClick = {
                            if (selectedCustomerId != CustomerId(Uuid.NIL)) {
                                // The outcome comes back only through state. When it becomes Done,
                                // the LaunchedEffect below passes the id to onDone.
                                viewModel.mergeCustomers(selectedCustomerId)
                            }
                        },
                        enabled = selectedCustomerId != CustomerId(Uuid.NIL)
                    ) {
                        Text(text = stringResource(Res.string.merge_customers))
                    }
                }
            }

            is Done -> Unit
        }
    }
    // This sits outside the scaffold content and restarts only when state changes to an unequal
    // value. An equal Done emitted again does not call onDone a second time.
    LaunchedEffect(state) {
        if (state is Done) {
            onDone(state.customerId)
        }
    }
}

/**
 * Takes a nullable id, where null highlights neither card. NIL also highlights neither card,
 * unless a customer's own id is NIL.
 */
@Composable
private fun CustomerMergeSelector(
    customer1: Customer,
    customer2: Customer,
    selectedCustomerId: CustomerId?,
    onSelect: (CustomerId) -> Unit
) {
    Text(
        text = stringResource(Res.string.select_customer_merge),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleMedium
    )
    // For example, if the pick equals customer1.id, customer1Selected is true and
    // customer2Selected is false. If both customers shared one id, both cards would be
    // highlighted.
    val customer1Selected = selectedCustomerId != null && selectedCustomerId == customer1.id
    CustomerCard(customer = customer1, selected = customer1Selected, onClick = {
        onSelect(customer1.id)
    })

    val customer2Selected = selectedCustomerId != null && selectedCustomerId == customer2.id
    CustomerCard(customer = customer2, selected = customer2Selected, onClick = {
        onSelect(customer2.id)
    })
}

/**
 * The whole card is clickable and calls onClick, which the selector binds to selecting this
 * customer.
 */
@Composable
private fun CustomerCard(
    customer: Customer,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The border uses the card's own shape, so the outline follows its corners. It is chained
    // after the padding, so it wraps the card surface rather than the outer margin.
    val borderModifier = if (selected) {
        Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CardDefaults.shape)
    } else {
        Modifier
    }

    // Selection also brightens the container, so the highlight is not shown by the border alone.
    val colors = if (selected) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceBright)
    } else {
        CardDefaults.cardColors()
    }

    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .then(borderModifier),
        colors = colors
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(
                    Res.string.started_customer_date,
                    customer.createdAt.toDisplayFormat()
                )
            )
            // The licence image appears only when one exists. Its click goes to the same onClick,
            // so tapping the picture also selects this card.
            customer.licenseFront?.let {
                LicensePicture(
                    modifier = Modifier
                        .padding(vertical = 16.dp)
                        .widthIn(max = 240.dp),
                    it,
                    null,
                    "",
                    onClick = onClick
                )
            }
            // A missing phone number or email still shows its label, filled with an empty string.
            // The birth-date line below shows the unknown text instead.
            Text(
                text = stringResource(
                    Res.string.phone_value,
                    customer.phoneNumber ?: ""
                )
            )
            Text(
                text = stringResource(
                    Res.string.email_value,
                    customer.email ?: ""
                )
            )
            Text(
                text = stringResource(
                    Res.string.born,
                    customer.dateOfBirth?.toString() ?: stringResource(Res.string.unknown)
                )
            )
            // The address heading is always shown, even when every address part below is null.
            Text(stringResource(Res.string.address))
            // Each address line and the postcode are shown only when non-null. The postcode is
            // turned into text with toString before it is formatted.
            customer.address.address1?.let { Text(it) }
            customer.address.address2?.let { Text(it) }
            customer.address.address3()?.let { Text(it) }
            customer.address.postcode?.let { Text(stringResource(Res.string.postcode_value, it.toString())) }
            // The licence-number and account-number lines are left out entirely when their value
            // is null.
            customer.licenseNumber?.let {
                Text(
                    stringResource(
                        Res.string.dl_number,
                        it
                    )
                )
            }
            customer.accountNumber?.let {
                Text(
                    stringResource(
                        Res.string.account_number_value,
                        it
                    )
                )
            }
        }
    }
}

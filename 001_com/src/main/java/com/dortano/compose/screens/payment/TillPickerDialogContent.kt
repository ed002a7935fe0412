/*
 * Supplies fixed, localized Text composables for a till payment dialog: one title and four row
 * labels whose text follows the customer through taking the device, tapping their card and
 * returning to the ticket.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.and_when_told_to_do_so_press_the_continue_button_below
import com.dortano.compose.generated.resources.give_the_device_to_the_customer
import com.dortano.compose.generated.resources.once_they_have_completed_the_transaction_it_will_return_to_the_ticket
import com.dortano.compose.generated.resources.the_customer_will_be_prompted_to_tap_their_card_and_set_amount
import com.dortano.compose.generated.resources.till_payment
import org.jetbrains.compose.resources.stringResource

/**
 * Members are stored lambdas, so callers pass them directly as slot arguments; stringResource
 * resolves only when the lambda is composed.
 */
object TillPickerDialogContent {
    /**
     * The RowScope receiver fits a row-content slot; the body uses no RowScope member.
     */
    val rowLabelOne: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.give_the_device_to_the_customer))
    }
    val rowLabelTwo: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.and_when_told_to_do_so_press_the_continue_button_below))
    }

    val rowLabelThree: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.the_customer_will_be_prompted_to_tap_their_card_and_set_amount))
    }

    /**
     * Lacks a RowScope receiver, so it suits a plain composable slot such as a title.
     */
    val label: @Composable () -> Unit = { Text(stringResource(Res.string.till_payment))}

    val rowLabelFour: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.once_they_have_completed_the_transaction_it_will_return_to_the_ticket))
    }
}

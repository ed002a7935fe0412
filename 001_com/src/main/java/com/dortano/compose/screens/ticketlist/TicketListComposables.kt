/*
 * Provides an icon and six text labels as prebuilt composable lambdas, each reading one generated
 * drawable or string resource when composed. Unlike the signature labels, these take no receiver,
 * so they fit plain () -> Unit slots.
 */
package com.dortano.compose.screens.ticketlist

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticket
import com.dortano.compose.generated.resources.ticket_list_extra_option
import com.dortano.compose.generated.resources.ticket_list_footer
import com.dortano.compose.generated.resources.ticket_list_heading
import com.dortano.compose.generated.resources.ticket_list_menu_note
import com.dortano.compose.generated.resources.ticket_list_primary_option
import com.dortano.compose.generated.resources.ticket_list_secondary_option
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Stored once as object properties, these lambdas keep the same reference across recompositions.
 */
internal object TicketListComposables {
    /**
     * contentDescription is null, so accessibility services skip the icon, and any nearby label
     * must carry its meaning.
     */
    val iconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                Res.drawable.ticket
            ),
            contentDescription = null,
        )
    }

    /**
     * The ordinal names do not match the resource names: firstLabel shows ticket_list_heading, and
     * the next three show the primary, secondary and extra options.
     */
    val firstLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.ticket_list_heading
            )
        )
    }

    val secondLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.ticket_list_primary_option
            )
        )
    }

    val thirdLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.ticket_list_secondary_option
            )
        )
    }

    val fourthLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.ticket_list_extra_option
            )
        )
    }

    /**
     * fifthLabel and sixthLabel read the menu note and footer strings.
     */
    val fifthLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.ticket_list_menu_note
            )
        )
    }

    val sixthLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.ticket_list_footer
            )
        )
    }
}

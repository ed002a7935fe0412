/*
 * Groups reusable composable lambdas for the payment screen. The section title is read from the
 * generated string resources. The three action labels take a RowScope receiver, so they fit
 * Row-scoped content slots such as a Material3 Button's content.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.payment_title
import org.jetbrains.compose.resources.stringResource

object PaymentScreenComposables {
    val sectionTitle: @Composable () -> Unit = {
        Text(stringResource(Res.string.payment_title))
    }

    val payWithCash: @Composable RowScope.() -> Unit = {
        Text("Pay with cash")
    }

    val payWithCheck: @Composable RowScope.() -> Unit = {
        Text("Pay with check")
    }

    val resignTicket: @Composable RowScope.() -> Unit = {
        Text("Resign ticket")
    }

}

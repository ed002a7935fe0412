/*
 * Holds fixed composable lambdas for the cash drawer screen's labels, each a RowScope extension
 * that shows one Text, so they fit row-shaped slots such as button content. Five labels come from
 * localized string resources; the past-sessions label is a literal.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cash_drawer
import com.dortano.compose.generated.resources.date
import com.dortano.compose.generated.resources.employee
import com.dortano.compose.generated.resources.starting_amount
import com.dortano.compose.generated.resources.total_label
import org.jetbrains.compose.resources.stringResource

/**
 * Each property is initialized once, so callers pass the same lambda instance on every
 * recomposition instead of building a new one.
 */
internal object CashDrawerScreenLambdas {

    val sessionTitleText: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.cash_drawer))
    }

    val amountText: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.starting_amount))
    }

    val dateText: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.date))
    }

    val totalText: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.total_label))
    }

    val ownerText: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.employee))
    }

    /**
     * Unlike the other labels, this text is fixed English and ignores the resource locale.
     */
    val viewPastSessionsText: @Composable RowScope.() -> Unit = {
        Text("View past sessions")
    }
}

/*
 * Collects the selected date, that day's summary and the currency from the view model. It shows a
 * date picker above the summary rows, with save and print buttons below. Picking a date only calls
 * selectDate; the rows are then driven by what the view model's summary flow emits. While the
 * summary is null, only the picker is shown and both save and print are disabled.
 */
package com.dortano.compose.screens.dailycashsummary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.DatePickerField
import com.dortano.compose.components.PathPicker
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cash_movement_banked
import com.dortano.compose.generated.resources.cash_movement_payout
import com.dortano.compose.generated.resources.daily_cash_summary
import com.dortano.compose.generated.resources.date
import com.dortano.compose.generated.resources.payment_count
import com.dortano.compose.generated.resources.payment_method_cash
import com.dortano.compose.generated.resources.payment_method_check
import com.dortano.compose.generated.resources.print
import com.dortano.compose.generated.resources.till_change
import com.dortano.compose.generated.resources.total_paid
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.format
import com.dortano.core.model.DailyCashSummary
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.till.TillMovementType
import io.fluidsonic.currency.Currency
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** One day's payments by method and till movements, with a day picker, print and save. */
@Composable
fun DailyCashSummaryScreen(
    viewModel: DailyCashSummaryViewModel,
    navigateBack: () -> Unit,
) {
    val date by viewModel.date.collectAsState()
    val summary by viewModel.summary.collectAsState()
    val currency by viewModel.currency.collectAsState()

    ScreenScaffold(
        title = stringResource(Res.string.daily_cash_summary),
        navigateBack = navigateBack,
    ) {
        SpacedColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = screenPadding(), vertical = 8.dp),
        ) {
            // The shown date comes back through the date flow, not from the picker itself.
            DatePickerField(date = date, onDateSelected = viewModel::selectDate, label = Res.string.date)
            // No rows are drawn while the summary is null.
            summary?.let { SummaryRows(it, currency) }
        }
        // Kept outside the weighted column, so the buttons stay under it while the column takes
        // the rest of the height.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = screenPadding(), vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, alignment = androidx.compose.ui.Alignment.End),
        ) {
            // PathPicker hands the chosen path to export, and it may save only while a summary
            // exists.
            PathPicker(onPath = viewModel::export, canSave = summary != null)
            Button(onClick = viewModel::print, enabled = summary != null) { Text(stringResource(Res.string.print)) }
        }
    }
}

@Composable
private fun SummaryRows(summary: DailyCashSummary, currency: Currency?) {
    // One row per payment method, in enum order, even for a method with no payments. A missing
    // total shows zero and a count of 0. For example, a day with no checks gives a check row of
    // zero, with 0 passed to the plural as both quantity and argument.
    PaymentMethod.entries.forEach { method ->
        val total = summary.payments[method]
        val count = total?.count ?: 0
        AmountRow(
            label = stringResource(
                when (method) {
                    // The when has no else branch, so a new payment method needs a label here
                    // before this compiles.
                    PaymentMethod.Cash -> Res.string.payment_method_cash
                    PaymentMethod.Check -> Res.string.payment_method_check
                }
            ),
            amount = (total?.amount ?: Money.ZERO).format(currency),
            detail = pluralStringResource(Res.plurals.payment_count, count, count),
        )
    }
    // The summary's own totalPaid is shown; it is not summed from the rows above.
    AmountRow(stringResource(Res.string.total_paid), summary.totalPaid.format(currency), bold = true)
    HorizontalDivider()
    // A movement type with no entry for the day shows zero.
    AmountRow(
        stringResource(Res.string.cash_movement_payout),
        (summary.movements[TillMovementType.PAYOUT] ?: Money.ZERO).format(currency),
    )
    AmountRow(
        stringResource(Res.string.cash_movement_banked),
        (summary.movements[TillMovementType.BANK_LOAD] ?: Money.ZERO).format(currency),
    )
    // The till change comes from the summary as given and is shown bold like the total.
    AmountRow(stringResource(Res.string.till_change), summary.tillChange.format(currency), bold = true)
}

@Composable
private fun AmountRow(label: String, amount: String, detail: String? = null, bold: Boolean = false) {
    // A null weight leaves the default font weight. When bold is set, it applies to both the label
    // and the amount, and the detail line shows only when one is given.
    val weight = if (bold) FontWeight.Bold else null
    ListItem(
        headlineContent = { Text(label, fontWeight = weight) },
        supportingContent = detail?.let { @Composable { Text(it) } },
        trailingContent = { Text(amount, fontWeight = weight) },
    )
}

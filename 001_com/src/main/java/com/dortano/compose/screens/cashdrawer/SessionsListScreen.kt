/*
 * Renders a scrolling list of till sessions from the view model, with one card per session.
 * SessionsListScreen collects the view model's items as Compose state, so each new emission
 * recomposes the list, and passes each TillSession to SessionRow. SessionRow reads the current
 * account once and formats every money amount in that account's currency. It shows a field only
 * when it is non-null. Dates and money use the imported DateFormatter and MoneyFormatter under
 * local aliases.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.sessions_title
import com.dortano.compose.util.LocalAccount
import com.dortano.core.common.util.DateFormatter.format as formatDateTime
import com.dortano.core.common.value.MoneyFormatter.format as formatMoney
import com.dortano.core.model.till.TillSession
import org.jetbrains.compose.resources.stringResource

/**
 * Read-only history of every till session. The variance line turns into
 * the error colour when non-zero so the operator can spot cash
 * discrepancies at a glance.
 */
@Composable
fun SessionsListScreen(viewModel: CashDrawerViewModel, navigateBack: () -> Unit) {
    // collectAsState is called with no initial value, so getItems() must return a StateFlow whose
    // current value seeds the first frame.
    val sessions by viewModel.getItems().collectAsState()
    ScreenScaffold(
        title = stringResource(Res.string.sessions_title),
        navigateBack = navigateBack,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by session key ties each row's state to its session rather than its position;
            // LazyColumn rejects duplicate keys, so keys must be unique across the list.
            items(items = sessions, key = { it.key }) { session -> SessionRow(session) }
        }
    }
}

@Composable
private fun SessionRow(session: TillSession) {
    // The account's currency formats all four amount lines below.
    val account = LocalAccount.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the opening time take the spare width, pushing the close label
                // to the row's end.
                Text(
                    text = formatDateTime(session.openedAt),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // A null closedAt marks a session that is still open; the !! below relies on this
                // branch.
                if (session.closedAt == null) {
                    Text(text = "OPEN", style = MaterialTheme.typography.labelMedium)
                } else {
                    Text(
                        text = formatDateTime(session.closedAt!!),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Text(text = "Opening float: ${formatMoney(session.openingFloat, account.currency)}")
            // The closing, expected and variance lines appear only when those values are set.
            session.closingActual?.let {
                Text(text = "Closing actual: ${formatMoney(it, account.currency)}")
            }
            session.expectedAmount?.let {
                Text(text = "Expected: ${formatMoney(it, account.currency)}")
            }
            // A shortage and a surplus both fail isZero, so either gets the error colour.
            session.variance?.let {
                Text(
                    text = "Variance: ${formatMoney(it, account.currency)}",
                    color = if (it.isZero()) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.error,
                )
            }
            session.note?.let {
                Text(text = "Note: $it", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

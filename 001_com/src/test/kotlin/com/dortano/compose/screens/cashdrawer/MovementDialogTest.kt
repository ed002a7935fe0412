/*
 * Tests cash drawer movements in two ways. MovementDialog runs alone in a Compose UI test,
 * checking which amounts enable Save and what it hands back. CashDrawerViewModel2 runs over a
 * cash-drawer TicketFixture with a station bound to this device and filled with cash. There a
 * payout above the till's balance must emit an error, while one equal to it empties the till.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.viewModelScope
import com.dortano.core.common.value.Money
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.TicketFixture
import com.dortano.core.model.LocationId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStationId
import com.dortano.core.model.till.TillMovementType
import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import io.github.jan.supabase.createSupabaseClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalTestApi::class)
class MovementDialogTest {

    @Test
    fun movementIsConfirmedOnlyForAPositiveAmountAndABlankNoteIsNone() = runComposeUiTest {
        var confirmed: Pair<Money, String?>? = null
        setContent {
            // The trailing lambda records the amount and note that Save confirms.
            MovementDialog(TillMovementType.PAYOUT, Currency.forCode(CurrencyCode.parse("USD")), {}) { amount, note ->
                confirmed = amount to note
            }
        }
        val amount = onAllNodes(hasSetTextAction())[0]
        // A negative, a zero and a non-numeric amount each leave Save disabled; the field is
        // cleared before each one.
        for (text in listOf("-5", "0", "abc")) {
            amount.performTextClearance()
            amount.performTextInput(text)
            onNodeWithText("Save").assertIsNotEnabled()
        }
        amount.performTextClearance()
        amount.performTextInput("12.50")
        // The second text field is the note, given only spaces.
        onAllNodes(hasSetTextAction())[1].performTextInput("  ")
        onNodeWithText("Save").performClick()
        // 12.50 becomes Money(1250), that is 12.50 × 100 minor units, and the blank note is passed
        // as null.
        assertEquals(Money(1250) to null, confirmed)
    }

    @Test
    fun aPayoutAboveTheTillsCashIsRefused() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base, cashDrawer = true).setUp()
            fixture.preferences.setSelectedLocation(LocationId(fixture.locationId))
            val station = Uuid.random()
            // The shared station starts with a zero opening amount.
            fixture.tills.saveStation(fixture.user, base.accountId, station, "Front", OwnershipMode.SHARED, true, Money.ZERO)
            // The station is bound to the device id from the same preferences the view model
            // reads.
            fixture.tills.bindTill(base.accountId, fixture.preferences.currentDeviceId(), station)
            // Five 20.00 entries come to 100.00, the Money(10000) balance awaited below.
            fixture.tills.processEntries(base.accountId, TillStationId(station), fixture.user, mapOf("20.00" to 5))
            val changes = ChangeRepository(base.database, createSupabaseClient("http://127.0.0.1:9", "anon") {}, fixture.preferences)
            val viewModel = CashDrawerViewModel2(fixture.tills, fixture.tills, fixture.tills, changes, fixture.preferences, base.accountId, fixture.user)
            try {
                // A collector in viewModelScope stays subscribed to uiState for the whole test,
                // while each first below only subscribes briefly.
                viewModel.viewModelScope.launch { viewModel.uiState.collect {} }
                // UNDISPATCHED starts collecting errors at once, before any movement is recorded,
                // so the first error cannot be emitted before anyone listens.
                val error = viewModel.viewModelScope.async(start = CoroutineStart.UNDISPATCHED) { viewModel.errors.first() }
                withTimeout(10_000) { viewModel.uiState.first { it.balance == Money(10000) } }

                // 10001 is one more than the balance of 10000.
                viewModel.recordMovement(TillMovementType.PAYOUT, 10001)
                assertEquals(UiError.GenericError, withTimeout(10_000) { error.await() })
                // A payout of exactly the balance brings it to zero and records one movement.
                viewModel.recordMovement(TillMovementType.PAYOUT, 10000)
                assertEquals(1, withTimeout(10_000) { viewModel.uiState.first { it.balance == Money.ZERO && it.movements.isNotEmpty() } }.movements.size)
            } finally {
                // The view model is not passed to cleared here, so its scope's job is cancelled
                // and joined to stop both collectors before the database closes.
                viewModel.viewModelScope.coroutineContext.job.cancelAndJoin()
            }
        }
    }
}

package com.dortano.compose.screens.cashdrawer

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dortano.core.common.value.Money
import com.dortano.core.model.till.TillMovementType
import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MovementDialogTest {

    @Test
    fun movementIsConfirmedOnlyForAPositiveAmountAndABlankNoteIsNone() = runComposeUiTest {
        var confirmed: Pair<Money, String?>? = null
        setContent {
            MovementDialog(TillMovementType.PAYOUT, Currency.forCode(CurrencyCode.parse("USD")), {}) { amount, note ->
                confirmed = amount to note
            }
        }
        val amount = onAllNodes(hasSetTextAction())[0]
        for (text in listOf("-5", "0", "abc")) {
            amount.performTextClearance()
            amount.performTextInput(text)
            onNodeWithText("Save").assertIsNotEnabled()
        }
        amount.performTextClearance()
        amount.performTextInput("12.50")
        onAllNodes(hasSetTextAction())[1].performTextInput("  ")
        onNodeWithText("Save").performClick()
        assertEquals(Money(1250) to null, confirmed)
    }
}

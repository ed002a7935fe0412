/*
 * Rebuilds the whole customer form state whenever it is invoked and sends the result to a
 * callback. It keeps fourteen text field states, a start date, an end date and an optional price
 * list. Each call combines all of them at once, so the callback always gets a state covering every
 * field as it stands, whichever input caused the call.
 */
package com.dortano.compose.screens.customeredit

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableState
import com.dortano.core.model.price.PriceListId
import kotlinx.datetime.LocalDate

private class FormSubmitCollector(
    private val onChange: (LoadCustomerState) -> Unit,
    private val fieldState1: TextFieldState,
    private val fieldState2: TextFieldState,
    private val fieldState3: TextFieldState,
    private val fieldState4: TextFieldState,
    private val fieldState5: TextFieldState,
    private val fieldState6: TextFieldState,
    private val fieldState7: TextFieldState,
    private val fieldState8: TextFieldState,
    private val fieldState9: TextFieldState,
    private val fieldState10: TextFieldState,
    private val fieldState11: TextFieldState,
    private val fieldState12: TextFieldState,
    private val fieldState13: TextFieldState,
    private val fieldState14: TextFieldState,
    private val startDate: MutableState<LocalDate>,
    private val endDate: MutableState<LocalDate>,
    private val priceListId: MutableState<PriceListId?>,
) : suspend (CharSequence) -> Unit {
    override suspend fun invoke(text: CharSequence) {
        // Handing over the MutableState holders instead of reading them here lets the build use
        // the current dates and price list, which can change after this object is created.
        onChange(
            buildCustomerForm(
                fieldState1,
                fieldState2,
                fieldState3,
                fieldState4,
                fieldState5,
                fieldState6,
                fieldState7,
                fieldState8,
                fieldState9,
                fieldState10,
                fieldState11,
                fieldState12,
                fieldState13,
                fieldState14,
                startDate,
                endDate,
                priceListId,
            ),
        )
    }
}

/*
 * A price variable's editable fields, without its id or dates.
 */
package com.dortano.core.model.price

import com.dortano.core.common.value.PriceVariableValue

data class PriceVariableSave(
    val name: String,
    val value: PriceVariableValue,
    val description: String,
)

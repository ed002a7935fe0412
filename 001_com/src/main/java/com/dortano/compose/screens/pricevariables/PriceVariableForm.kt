package com.dortano.compose.screens.pricevariables

import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.price.PriceVariable

/**
 * The editable form state for a [PriceVariable].
 *
 * @param isNew whether this form is creating a variable or editing an existing one.
 */
data class PriceVariableForm(
    val name: String,
    val value: String,
    val description: String,
    val isNew: Boolean,
) {
    /** Why the current [name] is not acceptable, or null when it is fine. */
    fun validate(takenNames: Collection<String>): NameProblem? {
        // Existing variables keep their name, so only a new variable's name is checked.
        if (!isNew) return null
        val trimmed = name
        if (!PriceFormula.isValidIdentifier(trimmed)) return NameProblem.Invalid
        // Letter case is ignored, so a name matching a taken one except for case is rejected as
        // Taken.
        if (takenNames.any { it.equals(trimmed, ignoreCase = true) }) return NameProblem.Taken
        return null
    }

    /** The parsed value, or null when [value] cannot be parsed. */
    fun toPriceVariableValue(): PriceVariableValue? = PriceVariableValue.from(value)

    companion object {
        fun blank() = PriceVariableForm(
            name = "",
            value = "",
            description = "",
            isNew = true,
        )

        // Editing starts from the stored value's text form, and isNew = false means validate never
        // rejects the name.
        fun from(priceVariable: PriceVariable) = PriceVariableForm(
            name = priceVariable.name,
            value = priceVariable.value.toString(),
            description = priceVariable.description,
            isNew = false,
        )
    }

    /** True when the form can be saved. */
    fun isValid(takenNames: Collection<String>): Boolean =
        validate(takenNames) == null && toPriceVariableValue() != null
}

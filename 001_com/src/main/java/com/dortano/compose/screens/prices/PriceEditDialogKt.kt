/*
 * Builds the dialog that edits one commodity's price in a price list as an ordered list of weight
 * tiers. Each tier is priced either by a fixed amount or by a formula over named variables.
 * PriceEditDialog owns the tier list and the pricing unit. Each PriceTierEdit keeps its own text
 * states and sends every edit back through tierUpdated, which replaces that tier's entry in the
 * list. tierOrderProblem and allTiersValid are recomputed from that list on every composition;
 * they set the tier errors and control saving. On confirm, each tier becomes a PriceTier whose
 * upper bound is the next tier's minimum.
 */
package com.dortano.compose.screens.prices

import com.dortano.compose.components.SpacedColumn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSerializable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.CancelButton
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.ConfirmButton
import com.dortano.compose.generated.resources.*
import com.dortano.compose.session.ui.ReportTypingActivity
import com.dortano.compose.session.ui.clearFocusOnTap
import com.dortano.compose.session.ui.rememberClearFocus
import com.dortano.compose.util.LocalAccount
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.MoneyFormatter.format as formatPrice
import com.dortano.core.common.value.MoneyFormatter.formatWeight
import com.dortano.core.common.value.formatWeightInput
import com.dortano.core.model.Commodity
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItem
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListItemSaveRequest
import com.dortano.core.model.price.PriceTier
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Clock
import org.jetbrains.compose.resources.stringResource

// region PriceEditDialog

@Composable
fun PriceEditDialog(
    oldPriceListItem: PriceListItem?,
    commodity: Commodity,
    priceListId: PriceListId,
    variables: Map<String, PriceVariableValue>?,
    isSaving: Boolean,
    onDismissRequest: () -> Unit,
    onConfirm: (PriceListItemSaveRequest) -> Unit,
) {
    // Only pricing units whose unitOfMeasure matches the commodity are offered. When there is no
    // old item, at least one must match, because first() throws on an empty list.
    val pricingUnits = pricingUnitsFor(commodity.unitOfMeasure)

    var pricingUnit by rememberSaveable {
        // An existing item keeps its saved unit; a new item starts with the first matching unit.
        mutableStateOf(oldPriceListItem?.unit ?: pricingUnits.first())
    }
    // Keyed on oldPriceListItem, so passing a different item rebuilds the list from that item's
    // tiers. A missing minimum becomes "" rather than null. A new item starts with one empty tier.
    var tiers by rememberSerializable<List<EditingPriceTier>>(oldPriceListItem) {
        mutableStateOf(
            oldPriceListItem?.tiers?.map { tier ->
                EditingPriceTier(tier.minWeight?.let { formatWeightInput(it) } ?: "", tier.formula)
            } ?: listOf(EditingPriceTier("", "")),
        )
    }

    // Saves only when every tier is saveable and correctly ordered
    fun onDone() {
        // The same guard also gates the confirm button. It is repeated here because the keyboard's
        // Done action on a single tier calls onDone directly. A null variables map means nothing
        // can be saved yet.
        if (!isSaving && variables != null && allTiersValid(tiers, variables)) {
            onConfirm(
                PriceListItemSaveRequest(
                    PriceListItemId(),
                    commodity.id,
                    priceListId,
                    tiers.mapIndexed { index, tier ->
                        // Each tier's range ends where the next tier begins
                        val nextTier = tiers.getOrNull(index + 1)
                        // Example: minimums null, 10 and 50 give the ranges (null, 10), (10, 50)
                        // and (50, null). The last tier is open-ended, and the formula is saved
                        // trimmed.
                        PriceTier(tier.minWeight, nextTier?.minWeight, tier.formula.trim())
                    },
                    Clock.System.now(),
                    pricingUnit,
                )
            )
        }
    }

    val clearFocus = rememberClearFocus()

    AlertDialog(
        onDismissRequest = onDismissRequest,

        confirmButton = {
            ConfirmButton(
                ::onDone,
                enabled = !isSaving && variables != null && allTiersValid(tiers, variables),
            )
        },

        modifier = Modifier.clearFocusOnTap(clearFocus),

        dismissButton = { CancelButton(onDismissRequest) },

        title = { Text(stringResource(Res.string.edit_price)) },

        text = {
            SpacedColumn(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Changing the unit only updates local state. It is sent on with the request when
                // onDone runs.
                DropdownField(
                    selected = pricingUnit,
                    options = pricingUnits,
                    label = stringResource(Res.string.pricing_unit),
                    onSelected = { pricingUnit = it },
                    itemLabel = { unit: PricingUnit ->
                        stringResource(Res.string.pricing_unit_option, unit.text, unit.multiplier)
                    },
                )

                // Both messages are resolved once here, because tierOrderProblem is a plain
                // function that returns only an enum.
                val missingMinimumMessage: String = stringResource(Res.string.tier_missing_minimum)
                val notAbovePreviousMessage: String = stringResource(Res.string.tier_not_above_previous)

                // Tiers are laid out by position without keys, so each PriceTierEdit's remembered
                // state belongs to a slot. This stays aligned because tiers are only appended at
                // the end and only the last one can be removed.
                tiers.forEachIndexed { i, tier ->
                    val nextTier: EditingPriceTier? = tiers.getOrNull(i + 1)

                    // The ordering problem is computed against the whole list. A bad minimum in
                    // one tier therefore marks the tier that breaks the ascending order.
                    val orderError: String? = when (tierOrderProblem(tiers, i)) {
                        TierOrderProblem.MissingMinimum -> missingMinimumMessage

                        TierOrderProblem.NotAbovePrevious -> notAbovePreviousMessage

                        null -> null
                    }

                    // The initial* values are read only when the slot is first composed. Later
                    // edits flow up through tierUpdated, not down through these parameters.
                    PriceTierEdit(
                        initialMinWeight = tier.minWeightText,
                        initialFormula = tier.formula,
                        initialIsFormula = tier.isFormula,
                        isFirst = i == 0,
                        isLast = i == tiers.lastIndex,
                        maxWeight = nextTier?.minWeight,
                        variables = variables,
                        minWeightOrderError = orderError,
                        onRemoveClicked = {
                            tiers = tiers.filterIndexed { index, _ -> index != i }
                        },
                        onDone = ::onDone,
                        tierUpdated = { tierUpdated: EditingPriceTier ->
                            tiers = tiers.mapIndexed { index, it -> if (index == i) tierUpdated else it }
                        },
                    )
                }

                // A new tier starts blank. It is immediately reported as missing its minimum until
                // the user fills one in.
                Button(onClick = { tiers = tiers + EditingPriceTier("", "") }) {
                    Text(stringResource(Res.string.add_tier))
                }
            }
        },
    )
}
// endregion

// region PriceTierEdit

@Composable
private fun PriceTierEdit(
    initialMinWeight: String,
    initialFormula: String,
    initialIsFormula: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    maxWeight: Weight?,
    variables: Map<String, PriceVariableValue>?,
    minWeightOrderError: String?,
    onRemoveClicked: () -> Unit,
    onDone: () -> Unit,
    tierUpdated: (EditingPriceTier) -> Unit,
) {
    // A list with one tier shows a bare formula field, with no card, minimum or delete button.
    val isOnlyTier = isFirst && isLast

    // The text states are seeded once from the initial values. After that they, not the parent's
    // list, are the source of truth for this slot's text.
    val minWeightState = rememberTextFieldState(initialMinWeight)
    var minWeightError by rememberSaveable { mutableStateOf<String?>(null) }
    val formulaState = rememberTextFieldState(initialFormula)
    var isFormula by rememberSaveable { mutableStateOf(initialIsFormula) }

    ReportTypingActivity(minWeightState, formulaState)

    val focusManager = LocalFocusManager.current

    val invalidNumberMessage = stringResource(Res.string.invalid_number)
    val mustBePositiveMessage = stringResource(Res.string.must_be_positive)

    // Reports every edit back to the list and validates the minimum weight
    LaunchedEffect(minWeightState, formulaState) {
        // The block reads both text states and the isFormula state. Any change to one of them
        // emits a new EditingPriceTier, and the first emission reports the tier as it was first
        // composed.
        snapshotFlow {
            EditingPriceTier(
                minWeightState.text.toString(),
                formulaState.text.toString(),
                isFormula,
            )
        }.collect { tier: EditingPriceTier ->
            minWeightError = validateField(
                tier.minWeightText,
                { it.toDoubleOrNull() },
                { it > 0 },
                invalidNumberMessage,
                mustBePositiveMessage,
            )
            // This runs after validation, so the parent list is updated even when the minimum
            // weight is invalid.
            tierUpdated(tier)
        }
    }

    // With one tier, Done on the keyboard submits the dialog. With several tiers, the keyboard
    // moves focus to the next field instead.
    if (isOnlyTier) {
        // A single tier shows only its formula
        FormulaField(
            state = formulaState,
            variables = variables,
            isFormula = isFormula,
            onIsFormulaChange = { isFormula = it },
            imeAction = ImeAction.Done,
            onKeyboardAction = { onDone() },
        )
    } else {
        Card {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the last tier can be removed, which keeps the position-based state of the
                // other slots matched to their tiers.
                if (isLast) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        IconButton(
                            onClick = onRemoveClicked,
                            modifier = Modifier.align(Alignment.CenterEnd),
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }

                FormulaField(
                    state = formulaState,
                    variables = variables,
                    isFormula = isFormula,
                    onIsFormulaChange = { isFormula = it },
                    imeAction = ImeAction.Next,
                    onKeyboardAction = { focusManager.moveFocus(FocusDirection.Next) },
                )

                Row {
                    // The first tier has no editable minimum. Its minimum text keeps whatever
                    // value the slot started with, and a label is shown in its place.
                    if (!isFirst) {
                        OutlinedTextField(
                            state = minWeightState,
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(Res.string.min_weight)) },
                            supportingText = {
                                (minWeightError ?: minWeightOrderError)?.let { Text(it) }
                            },
                            isError = (minWeightError ?: minWeightOrderError) != null,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next,
                            ),
                            onKeyboardAction = { focusManager.moveFocus(FocusDirection.Next) },
                            lineLimits = TextFieldLineLimits.SingleLine,
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(OutlinedTextFieldDefaults.MinHeight),
                        ) {
                            Text(
                                stringResource(Res.string.first_tier_minimum),
                                modifier = Modifier.align(Alignment.Center),
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(OutlinedTextFieldDefaults.MinHeight),
                    ) {
                        // The upper bound shown is the next tier's parsed minimum. When there is
                        // none, as for the last tier, the no-limit text is used.
                        Text(
                            stringResource(
                                Res.string.up_to_weight,
                                maxWeight?.let { formatWeight(it) } ?: stringResource(Res.string.no_limit),
                            ),
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
            }
        }
    }
}
// endregion

// region FormulaField

@Composable
private fun FormulaField(
    state: TextFieldState,
    variables: Map<String, PriceVariableValue>?,
    isFormula: Boolean,
    onIsFormulaChange: (Boolean) -> Unit,
    imeAction: ImeAction,
    onKeyboardAction: () -> Unit,
) {
    // Re-evaluated only when the text, the mode or the variables change. Missing variables are
    // evaluated against an empty map.
    val evaluation = remember(state.text, isFormula, variables) {
        evaluateOrFallback(state.text.toString(), isFormula, variables ?: emptyMap())
    }

    // Unknown variables are not reported while the variables are not loaded yet
    val problem: PriceProblem? = (evaluation as? PriceState.Invalid)?.problem
        ?.takeUnless { variables == null && it is PriceProblem.UnknownVariables }

    // Used only to format the calculated price shown under a valid formula.
    val currency = LocalAccount.current.currency

    val focusRequester = remember { FocusRequester() }

    // This starts false, so the field is not focused on first display. It is set only when the
    // user switches mode.
    var requestFocus by remember { mutableStateOf(false) }

    // This flag is set by the numeric input filter's callback and cleared on every mode switch. It
    // only affects fixed-price mode.
    var inputRejected by remember { mutableStateOf(false) }

    val numericTransformation = remember { FilteredInputTransformation { inputRejected = it } }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Index 0 is the fixed-price option (false) and index 1 is the formula option (true).
            // The index also picks the segment shape out of 2.
            listOf(false, true).forEachIndexed { index, option ->
                SegmentedButton(
                    selected = isFormula == option,
                    onClick = {
                        if (isFormula != option) {
                            // Nothing happens when the already selected option is clicked, so
                            // focus and the rejection flag stay as they are.
                            requestFocus = true
                            inputRejected = false
                            onIsFormulaChange(option)
                        }
                    },
                    shape = SegmentedButtonDefaults.itemShape(index, 2),
                    label = {
                        Text(
                            stringResource(if (option) Res.string.formula else Res.string.fixed_price)
                        )
                    },
                )
            }
        }

        // Keyed on the mode so the field is rebuilt when it changes
        key(isFormula) {
            // The same TextFieldState is passed in both modes, so the text survives a mode switch
            // while the filter and keyboard options are replaced.
            OutlinedTextField(
                state = state,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                label = {
                    Text(
                        stringResource(if (isFormula) Res.string.formula else Res.string.fixed_price)
                    )
                },
                trailingIcon = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (isFormula) {
                            // Picking a variable inserts its name at the cursor and then focuses
                            // the field again, so the user can keep typing.
                            VariablePicker(variables ?: emptyMap()) { name ->
                                state.insertAtSelection(name)
                                focusRequester.requestFocus()
                            }
                        }
                        IconButton(onClick = { state.clearText() }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
                supportingText = {
                    when {
                        // Priority order: rejected input in fixed mode comes first, then an
                        // evaluation problem, then the calculated price, which is shown only in
                        // formula mode.
                        inputRejected && !isFormula -> Text(stringResource(Res.string.numbers_only))

                        problem != null -> Text(problem.message())

                        isFormula && evaluation is PriceState.Valid -> Text(
                            stringResource(
                                Res.string.calculated_price,
                                formatPrice(evaluation.price, currency),
                            )
                        )
                    }
                },
                isError = problem != null || inputRejected && !isFormula,
                inputTransformation = if (isFormula) null else numericTransformation,
                keyboardOptions = if (isFormula) {
                    // Formula input is typed in upper case with autocorrect off and an ASCII
                    // keyboard.
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = imeAction,
                    )
                } else {
                    KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = imeAction,
                    )
                },
                onKeyboardAction = { onKeyboardAction() },
                lineLimits = TextFieldLineLimits.SingleLine,
            )
        }
    }

    // Focuses the field again after the mode was switched by the user
    LaunchedEffect(isFormula) {
        // This runs after the keyed field for the new mode is composed, so the FocusRequester is
        // attached to the rebuilt field.
        if (requestFocus) {
            focusRequester.requestFocus()
        }
    }
}
// endregion

// region VariablePicker

@Composable
private fun VariablePicker(variables: Map<String, PriceVariableValue>, onPick: (String) -> Unit) {

    var expanded by remember { mutableStateOf(false) }

    Box {

        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.Add, contentDescription = null)
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // An empty map shows a disabled hint item. No variable items follow it.
            if (variables.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.no_variables)) },
                    onClick = {},
                    enabled = false,
                )
            }

            // Variables are listed alphabetically by name, each with its current value on the
            // right.
            variables.entries.sortedBy { it.key }
                .forEach { (name: String, value: PriceVariableValue) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            expanded = false
                            onPick(name)
                        },
                        trailingIcon = {
                            Text(value.toString(), style = MaterialTheme.typography.bodyMedium)
                        },
                    )
                }
        }
    }
}
// endregion

// region Helpers

/** Replaces the current selection with [text] and puts the cursor after it. */
fun TextFieldState.insertAtSelection(text: String) {
    edit {
        // selection.min and selection.max are used so that a backwards selection is also replaced
        // correctly.
        val start = selection.min
        replace(start, selection.max, text)
        // Example: "A+B" with "+" selected, after inserting "X", becomes "AXB" with the cursor at
        // offset 2.
        selection = TextRange(start + text.length)
    }
}

/** Returns the trimmed text if it only holds digits, '.' and '-', else null. */
internal fun trimNumeric(value: CharSequence): CharSequence? {
    val text = value.trim()
    // Example: "  12.5 " returns "12.5", while "1e3" returns null because 'e' is not allowed. Only
    // the character set is checked, not whether the result is a well-formed number.
    return if (text.all { it in '0'..'9' || it == '.' || it == '-' }) text else null
}

/**
 * This is composable because every branch resolves a string resource. An UnknownVariables problem
 * lists its names separated by commas.
 */
@Composable
private fun PriceProblem.message(): String = when (this) {
    PriceProblem.NotANumber -> stringResource(Res.string.invalid_number)

    is PriceProblem.Syntax -> stringResource(Res.string.formula_invalid_token, detail)

    is PriceProblem.UnknownVariables -> stringResource(
        Res.string.formula_unknown_variables,
        names.joinToString(", "),
    )

    PriceProblem.DivisionByZero -> stringResource(Res.string.formula_division_by_zero)

    PriceProblem.OutOfRange -> stringResource(Res.string.formula_out_of_range)
}

/**
 * Filtering keeps PricingUnit.entries in their declared order, which is the order the dropdown
 * shows.
 */
private fun pricingUnitsFor(unitOfMeasure: UnitOfMeasure): List<PricingUnit> =
    PricingUnit.entries.filter { it.unitOfMeasure == unitOfMeasure }

/** The first tier has no ordering problem; every later one needs a minimum above the previous one. */
fun tierOrderProblem(tiers: List<EditingPriceTier>, index: Int): TierOrderProblem? {
    // The first tier has nothing before it, so it is never reported, even when its minimum is
    // blank.
    if (index == 0) return null
    val tier = tiers[index]
    // A blank minimum is reported here, because validateField treats blank text as having no
    // error.
    if (tier.minWeightText.isBlank()) return TierOrderProblem.MissingMinimum
    // A minimum that is not blank but cannot be parsed is not an ordering problem. The field's own
    // validation reports it instead.
    val minWeight = tier.minWeight ?: return null
    // When the previous minimum cannot be parsed, including a first tier with no minimum, no
    // comparison is made.
    val previousMinWeight = tiers[index - 1].minWeight ?: return null
    // The check is strict. Example: a previous minimum of 10 with 10 gives NotAbovePrevious, while
    // 10 followed by 12 passes.
    return if (minWeight > previousMinWeight) null else TierOrderProblem.NotAbovePrevious
}

internal fun allTiersValid(
    tiers: List<EditingPriceTier>,
    variables: Map<String, PriceVariableValue>,
): Boolean {

    // Saveability depends on the variables map, so formulas are checked against the variables
    // loaded at the time.
    val allTiersAreValid: Boolean = tiers.all { tier: EditingPriceTier ->
        tier.isSaveable(variables)
    }

    if (!allTiersAreValid) return false

    // Every tier also has to sit strictly above the one before it
    val indexes: IntRange = tiers.indices
    // Ordering is checked only after every tier is saveable. Index 0 always passes.
    val allOrderingIsCorrect: Boolean = indexes.all { index: Int ->
        val problem: TierOrderProblem? = tierOrderProblem(tiers, index)
        problem == null
    }

    return allOrderingIsCorrect
}

/**
 * Returns null for blank text, [invalidMessage] if the text can't be parsed and [failedMessage]
 * if the parsed value fails [isValid].
 */
private fun <T : Any> validateField(
    text: String,
    parse: (String) -> T?,
    isValid: (T) -> Boolean,
    invalidMessage: String?,
    failedMessage: String?,
): String? {
    // A blank value counts as valid here. Tiers that need a minimum are caught by tierOrderProblem
    // instead.
    if (text.isBlank()) return null
    // A parse result of null returns invalidMessage, so the isValid check runs only on a parsed
    // value.
    val parsed: T = parse(text) ?: return invalidMessage
    return if (isValid(parsed)) null else failedMessage
}
// endregion

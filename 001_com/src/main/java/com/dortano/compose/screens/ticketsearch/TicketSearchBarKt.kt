/*
 * Builds the ticket search bar and its filter dialog in Compose. The input field shows a filter
 * button with a badge counting the set filters, plus a clear button. The dialog is an
 * AdaptiveDialog on narrow windows and an AlertDialog otherwise, and it hosts TicketFilterList,
 * which puts sort, date, total, category and commodity, weight, amount and status editors in
 * collapsible sections. No editor changes the search arguments in place: each copies the latest
 * TicketSearchArguments with one field changed and hands the copy to onChangeSearchArguments, so
 * the caller must pass the new value back in before the UI shows it. Number fields keep their own
 * typed text and restart only when the dialog's reset counter is bumped.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.AdaptiveDialog
import com.dortano.compose.components.CategorySelectorWithAny
import com.dortano.compose.components.CommoditySelectorWithAny
import com.dortano.compose.components.DatePickerField
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.CollapsibleSection
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.amount
import com.dortano.compose.generated.resources.category_and_commodity
import com.dortano.compose.generated.resources.date_range
import com.dortano.compose.generated.resources.end_date
import com.dortano.compose.generated.resources.max_amount
import com.dortano.compose.generated.resources.max_gross
import com.dortano.compose.generated.resources.max_net
import com.dortano.compose.generated.resources.max_ticket_total
import com.dortano.compose.generated.resources.min_amount
import com.dortano.compose.generated.resources.min_gross
import com.dortano.compose.generated.resources.min_net
import com.dortano.compose.generated.resources.min_ticket_total
import com.dortano.compose.generated.resources.sort_by
import com.dortano.compose.generated.resources.sort_date_newest
import com.dortano.compose.generated.resources.sort_date_oldest
import com.dortano.compose.generated.resources.sort_total_highest
import com.dortano.compose.generated.resources.sort_total_lowest
import com.dortano.compose.generated.resources.start_date
import com.dortano.compose.generated.resources.status
import com.dortano.compose.generated.resources.status_any
import com.dortano.compose.generated.resources.total
import com.dortano.compose.generated.resources.weight
import com.dortano.compose.generated.resources.back
import com.dortano.compose.generated.resources.clear
import com.dortano.compose.generated.resources.dialog_text
import com.dortano.compose.session.ui.detectKeyActivity
import com.dortano.compose.session.ui.rememberSessionActivityReporter
import com.dortano.compose.util.LocalWindowInfo
import com.dortano.compose.util.statusLabel
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.formatMoneyInput
import com.dortano.core.common.value.formatWeightInput
import com.dortano.core.common.value.MoneyFormatter.parseOrNull as parseMoney
import com.dortano.core.common.value.MoneyFormatter.parseWeight
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.TicketSort
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.isDefault

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Search input that never expands. Pressing search only hides the keyboard, and the trailing slot
 * holds the filter button and, when something is set, the clear button.
 */
@Composable
fun TicketSearchInputField(
    textFieldState: TextFieldState,
    searchArguments: TicketSearchArguments,
    onBack: () -> Unit,
    onClear: () -> Unit,
    onShowFilters: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The controller may be null, in which case hideKeyboardOnSubmit does nothing.
    val keyboardController = LocalSoftwareKeyboardController.current
    // expanded is fixed to false and expansion requests go to a callback that ignores them, so
    // this field stays a plain collapsed input.
    SearchBarDefaults.InputField(
        state = textFieldState,
        onSearch = { hideKeyboardOnSubmit(keyboardController, it) },
        expanded = false,
        onExpandedChange = { noopBooleanCallback(it) },
        modifier = modifier,
        placeholder = TicketSearchBarSingletons.searchIconLambda,
        leadingIcon = { renderBackButton(onBack) },
        trailingIcon = { renderInputActions(searchArguments, onClear, textFieldState, onShowFilters) },
    )
}

/**
 * Filter dialog whose editors report each change straight to onChangeSearchArguments, with no
 * draft copy. Its extra button replaces the arguments with clearFilters() and bumps a reset
 * counter so that typed number text is discarded too.
 */
@Composable
fun TicketFilterDialog(
    onDismiss: () -> Unit,
    searchArguments: TicketSearchArguments,
    accountCreatedAt: Instant,
    onChangeSearchArguments: (TicketSearchArguments) -> Unit,
    categories: List<Category>,
    commodities: List<Commodity>,
) {
    // Any width below the 600 breakpoint counts as compact and gets the full-size AdaptiveDialog
    // layout.
    val isCompact = !LocalWindowInfo.current.windowSizeClass.isWidthAtLeastBreakpoint(600)
    val cancel = rememberSessionActivityReporter()
    // Button handlers read this holder when clicked, so they act on the newest arguments rather
    // than on the value captured when the lambda was built.
    val updatedArguments = rememberUpdatedState(searchArguments)
    // Reset counter shared by both layouts. It reaches every NumberInput as resetKey through
    // renderDialogContent and TicketFilterList, and applyAndBumpCounter increments it.
    val resetVersion = remember { mutableIntStateOf(0) }

    // Both branches pass the same content and buttons; they differ only in dialog type, button
    // placement and the padding around the content.
    if (isCompact) {
        AdaptiveDialog(
            onDismiss,
            {
                // On compact screens the clearing button comes before the dismiss button in one
                // row.
                Row {
                    renderApplyButton(onChangeSearchArguments, updatedArguments, searchArguments, resetVersion)
                    renderDialogButtons(onDismiss)
                }
            },
            TicketSearchBarSingletons.dialogTextLambda,
            {
                renderDialogContent(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 16.dp),
                    cancel = cancel,
                    arguments = searchArguments,
                    accountCreatedAt = accountCreatedAt,
                    onChangeSearchArguments = onChangeSearchArguments,
                    categories = categories,
                    commodities = commodities,
                    counter = resetVersion,
                )
            },
        )
    } else {
        // The dismiss button goes in the confirm slot and the filter-clearing button goes in the
        // dismiss slot.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { renderDialogButtons(onDismiss = onDismiss) },
            dismissButton = {
                renderApplyButton(onChangeSearchArguments, updatedArguments, searchArguments, resetVersion)
            },
            title = TicketSearchBarSingletons.supportTextLambda,
            text = {
                renderDialogContent(
                    modifier = Modifier,
                    cancel = cancel,
                    arguments = searchArguments,
                    accountCreatedAt = accountCreatedAt,
                    onChangeSearchArguments = onChangeSearchArguments,
                    categories = categories,
                    commodities = commodities,
                    counter = resetVersion,
                )
            },
        )
    }
}

/**
 * Filter button with a count badge. The Box starts children at the top start, and the badge is
 * aligned separately to the top end so that it overlaps the button's corner.
 */
@Composable
private fun TicketFilterIcon(
    searchArguments: TicketSearchArguments,
    onClick: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        TextButton(onClick = onClick) {
            TicketSearchBarSingletons.bannerLambda()
            Text(stringResource(Res.string.dialog_text))
        }

        // Recounted on every recomposition from the current arguments. For example, a start date
        // plus a minimum net weight gives 2.
        val activeFilters = searchArguments.countActiveFilters()

        // With no active filters no badge is drawn, not even a badge showing zero.
        if (activeFilters > 0) {
            Badge(
                modifier = Modifier.align(Alignment.TopEnd),
            ) {
                Text(text = activeFilters.toString())
            }
        }
    }
}

/**
 * Lays out the seven filter sections in a fixed order. Every editor inside receives the same
 * updated-state holder and the same onChangeSearchArguments callback. resetKey is forwarded only
 * to the number inputs in the total, weight and amount sections.
 */
@Composable
fun TicketFilterList(
    searchArguments: TicketSearchArguments,
    accountCreatedAt: Instant,
    onChangeSearchArguments: (TicketSearchArguments) -> Unit,
    categories: List<Category>,
    commodities: List<Commodity>,
    resetKey: Int = 0,
) {
    // Lets the editor callbacks copy from the newest arguments even if they were created during an
    // earlier composition.
    val updatedArguments = rememberUpdatedState(searchArguments)

    CollapsibleSection(title = Res.string.sort_by) {
        renderSortList(
            onChange = onChangeSearchArguments,
            state = updatedArguments,
        )
    }

    CollapsibleSection(title = Res.string.date_range) {
        renderDateInputs(
            accountCreatedAt = accountCreatedAt,
            onChange = onChangeSearchArguments,
            state = updatedArguments,
        )
    }

    CollapsibleSection(title = Res.string.total) {
        renderAmountInputs(
            onChange = onChangeSearchArguments,
            state = updatedArguments,
            resetKey = resetKey,
        )
    }

    CollapsibleSection(title = Res.string.category_and_commodity) {
        renderCategoryAndCommodity(
            categories = categories,
            onChange = onChangeSearchArguments,
            state = updatedArguments,
            commodities = commodities,
        )
    }

    CollapsibleSection(title = Res.string.weight) {
        renderWeightInputs(
            onChange = onChangeSearchArguments,
            state = updatedArguments,
            resetKey = resetKey,
        )
    }

    CollapsibleSection(title = Res.string.amount) {
        renderMinMaxAmountInputs(
            onChange = onChangeSearchArguments,
            state = updatedArguments,
            resetKey = resetKey,
        )
    }

    CollapsibleSection(title = Res.string.status) {
        renderStatusFilter(onChange = onChangeSearchArguments, state = updatedArguments)
    }
}

/**
 * Money field over NumberInput. It formats the incoming value once as starting text and converts
 * each edit with parseMoney before reporting it.
 */
@Composable
private fun MoneyInput(
    initialValue: Money?,
    onValueChange: (Money?) -> Unit,
    labelRes: StringResource,
    resetKey: Int,
    modifier: Modifier = Modifier,
) {
    // Used only when NumberInput first builds its local text or rebuilds it after a resetKey
    // change. Later changes to initialValue do not replace what the user typed.
    val currentValueString = formatMoneyInput(initialValue)

    // Keyed on the callback, so the wrapper is rebuilt whenever a different onValueChange instance
    // arrives.
    val onValueStringChange = remember(onValueChange) {
        { raw: String -> parseMoneyInput(onValueChange, raw) }
    }

    NumberInput(
        initialValue = currentValueString,
        onValueChange = onValueStringChange,
        labelRes = labelRes,
        resetKey = resetKey,
        modifier = modifier,
    )
}

/**
 * Weight version of MoneyInput. It formats with formatWeightInput and converts each edit with
 * parseWeight.
 */
@Composable
private fun WeightInput(
    initialValue: Weight?,
    onValueChange: (Weight?) -> Unit,
    labelRes: StringResource,
    resetKey: Int,
    modifier: Modifier = Modifier,
) {
    val currentValueString = formatWeightInput(initialValue)

    val onValueStringChange = remember(onValueChange) {
        { raw: String -> parseWeightInput(onValueChange, raw) }
    }

    NumberInput(
        initialValue = currentValueString,
        onValueChange = onValueStringChange,
        labelRes = labelRes,
        resetKey = resetKey,
        modifier = modifier,
    )
}

/**
 * Shared text field for numeric filters. It reports every raw edit and leaves parsing to the
 * caller's callback.
 */
@Composable
private fun NumberInput(
    initialValue: String,
    onValueChange: (String) -> Unit,
    labelRes: StringResource,
    resetKey: Int,
    modifier: Modifier = Modifier,
) {
    // The typed text is kept locally and only restarts from initialValue when resetKey changes.
    var text by remember(resetKey) { mutableStateOf(initialValue) }
    // The local text is updated before reporting, so the field shows exactly what was typed even
    // when parsing the text yields no value.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onValueChange(it)
        },
        label = { Text(stringResource(labelRes)) },
        modifier = modifier,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next,
        ),
    )
}

/**
 * Returns new arguments that keep only the search text and sort order. Every other field takes
 * whatever default the TicketSearchArguments constructor declares.
 */
fun TicketSearchArguments.clearFilters(): TicketSearchArguments {
    return TicketSearchArguments(text = this.text, sortBy = this.sortBy)
}

/**
 * Counts the thirteen filter fields that are not null. Text and sortBy are never counted, so a
 * query with only text and a sort order counts as zero.
 */
fun TicketSearchArguments.countActiveFilters(): Int {
    var count = 0
    if (this.minTicketAmount != null) count++
    if (this.maxTicketAmount != null) count++
    if (this.status != null) count++
    if (this.startDate != null) count++
    if (this.endDate != null) count++
    if (this.categoryId != null) count++
    if (this.commodityId != null) count++
    if (this.minGross != null) count++
    if (this.maxGross != null) count++
    if (this.minNet != null) count++
    if (this.maxNet != null) count++
    if (this.minAmount != null) count++
    if (this.maxAmount != null) count++
    return count
}

/**
 * Maps each sort option to its label resource. The when has no else branch, so adding an enum
 * entry forces a new case here.
 */
private fun TicketSort.sortLabel(): StringResource = when (this) {
    TicketSort.DATE_NEWEST -> Res.string.sort_date_newest
    TicketSort.DATE_OLDEST -> Res.string.sort_date_oldest
    TicketSort.TOTAL_HIGHEST -> Res.string.sort_total_highest
    TicketSort.TOTAL_LOWEST -> Res.string.sort_total_lowest
}

/**
 * Search submit handler. The submitted text is ignored; only the keyboard is hidden.
 */
private fun hideKeyboardOnSubmit(controller: SoftwareKeyboardController?, @Suppress("unused") ignored: String) {
    controller?.hide()
}

/**
 * Swallows expansion requests from the search input.
 */
private fun noopBooleanCallback(@Suppress("unused") flag: Boolean) {}

/**
 * Leading slot of the search input, which runs onBack when clicked.
 */
@Composable
private fun renderBackButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) {
        TicketSearchBarSingletons.trailingIconLambda()
        Text(stringResource(Res.string.back))
    }
}

/**
 * Trailing slot of the search input: the filter button always appears, followed by a clear button
 * that depends on the arguments and on the typed text.
 */
@Composable
private fun renderInputActions(
    arguments: TicketSearchArguments,
    onClear: () -> Unit,
    state: TextFieldState,
    onShowFilters: () -> Unit,
) {
    Row {
        TicketFilterIcon(searchArguments = arguments, onClick = onShowFilters)
        // The clear button is hidden only while neither filters nor text are set.
        if (!arguments.isDefault() || state.text.isNotEmpty()) {
            TextButton(onClick = onClear) {
                TicketSearchBarSingletons.clearIconLambda()
                Text(stringResource(Res.string.clear))
            }
        }
    }
}

/**
 * Click handler for the filter-clearing dialog button. It reports the latest arguments with
 * filters removed and then bumps the reset counter.
 */
private fun applyAndBumpCounter(
    onApply: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    counter: MutableIntState,
) {
    // Reads state.value at click time and keeps text and sortBy through clearFilters.
    onApply(state.value.clearFilters())
    // A new reset key makes the number inputs drop their typed text.
    counter.intValue += 1
}

/**
 * Filter-clearing dialog button. It is disabled while countActiveFilters is zero, so it cannot be
 * pressed when there is nothing to remove.
 */
@Composable
private fun renderApplyButton(
    onApply: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    arguments: TicketSearchArguments,
    counter: MutableIntState,
) {
    // enabled uses the arguments passed in during this composition, while the click reads the
    // updated-state holder.
    TextButton(
        onClick = { applyAndBumpCounter(onApply, state, counter) },
        enabled = arguments.countActiveFilters() > 0,
        content = TicketSearchBarSingletons.rowTextLambda,
    )
}

/**
 * Button that only closes the dialog through onDismiss.
 */
@Composable
private fun renderDialogButtons(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss, content = TicketSearchBarSingletons.rowSuffixLambda)
}

/**
 * Scrollable body shared by both dialog layouts. Reading counter.intValue here makes this content
 * recompose and pass a new resetKey whenever the counter changes.
 */
@Composable
private fun renderDialogContent(
    modifier: Modifier,
    cancel: () -> Unit,
    arguments: TicketSearchArguments,
    accountCreatedAt: Instant,
    onChangeSearchArguments: (TicketSearchArguments) -> Unit,
    categories: List<Category>,
    commodities: List<Commodity>,
    counter: MutableIntState,
) {
    // The reporter from rememberSessionActivityReporter is attached with detectKeyActivity before
    // the scroll modifier, around the whole filter list.
    Column(modifier = modifier.detectKeyActivity(cancel).verticalScroll(rememberScrollState())) {
        TicketFilterList(
            arguments,
            accountCreatedAt,
            onChangeSearchArguments,
            categories,
            commodities,
            counter.intValue,
        )
    }
}

/**
 * Status dropdown whose first option is null. Null shows the status_any label and removes the
 * status filter when picked.
 */
@Composable
private fun renderStatusFilter(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
) {
    DropdownField(
        selected = state.value.status,
        options = listOf<TicketStatus?>(null) + TicketStatus.entries,
        label = stringResource(Res.string.status),
        onSelected = { onStatusChanged(onChange, state, it) },
        itemLabel = {
            stringResource(it?.let { status -> status.statusLabel() } ?: Res.string.status_any)
        },
    )
}

/**
 * Two date pickers whose limits depend on each other. Start runs from the account creation day up
 * to the end date or today. End runs from the start date, or the creation day, up to today.
 */
@Composable
private fun renderDateInputs(
    accountCreatedAt: Instant,
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The system time zone sets both the creation day and today, so the limits shift with the
        // device's zone.
        val timeZone = TimeZone.currentSystemDefault()
        // Converting the creation instant to a local date means a start date earlier than the
        // account's first day cannot be picked.
        val minStartDate =
            accountCreatedAt.toLocalDateTime(timeZone).date

        // When an end date is set, the start picker cannot go past it, which keeps start on or
        // before end.
        DatePickerField(
            date = state.value.startDate,
            onDateSelected = { date ->
                onStartDateChanged(onChange, state, date)
            },
            label = Res.string.start_date,
            minDate = minStartDate,
            maxDate = state.value.endDate ?: Clock.System.todayIn(timeZone),
        )

        // The minimum falls back to the creation day only while no start date is chosen.
        DatePickerField(
            date = state.value.endDate,
            onDateSelected = { date -> onEndDateChanged(onChange, state, date) },
            label = Res.string.end_date,
            minDate = state.value.startDate ?: minStartDate,
            maxDate = Clock.System.todayIn(timeZone),
        )
    }
}

/**
 * Minimum and maximum ticket total. Each field writes only its own field, so a minimum above the
 * maximum is not prevented here.
 */
@Composable
private fun renderAmountInputs(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    resetKey: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MoneyInput(
            initialValue = state.value.minTicketAmount,
            onValueChange = {
                onMinTicketAmountChanged(onChange, state, it)
            },
            labelRes = Res.string.min_ticket_total,
            resetKey = resetKey,
        )

        MoneyInput(
            initialValue = state.value.maxTicketAmount,
            onValueChange = {
                onMaxTicketAmountChanged(onChange, state, it)
            },
            labelRes = Res.string.max_ticket_total,
            resetKey = resetKey,
        )
    }
}

/**
 * Category and commodity pickers. Changing the category may drop the chosen commodity, and the
 * commodity list is narrowed to the chosen category.
 */
@Composable
private fun renderCategoryAndCommodity(
    categories: List<Category>,
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    commodities: List<Commodity>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A commodity is kept when the category is cleared or when it belongs to the new category.
        // For example, with a commodity from category A selected, picking category B sets
        // commodityId to null in the same copy.
        CategorySelectorWithAny(
            categories = categories,
            selectedId = state.value.categoryId,
            onChange = { categoryId ->
                val commodityId = state.value.commodityId
                val keepCommodity = categoryId == null ||
                    commodities.any { it.id == commodityId && it.categoryId == categoryId }
                onChange(
                    state.value.copy(
                        categoryId = categoryId,
                        commodityId = if (keepCommodity) commodityId else null,
                    ),
                )
            },
        )

        // While no category is chosen every commodity is offered. Otherwise only those whose
        // categoryId matches are offered.
        val filteredCommodities = if (state.value.categoryId == null) {
            commodities
        } else {
            commodities.filter { it.categoryId == state.value.categoryId }
        }

        // Picking a commodity leaves categoryId as it is.
        CommoditySelectorWithAny(
            commodities = filteredCommodities,
            selectedId = state.value.commodityId,
            onChange = { commodityId ->
                onChange(state.value.copy(commodityId = commodityId))
            },
        )
    }
}

/**
 * Four weight fields in the order minimum net, maximum net, minimum gross, maximum gross. All
 * share the dialog's resetKey.
 */
@Composable
private fun renderWeightInputs(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    resetKey: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        WeightInput(
            initialValue = state.value.minNet,
            onValueChange = {
                onMinNetChanged(onChange, state, it)
            },
            labelRes = Res.string.min_net,
            resetKey = resetKey,
        )

        WeightInput(
            initialValue = state.value.maxNet,
            onValueChange = {
                onMaxNetChanged(onChange, state, it)
            },
            labelRes = Res.string.max_net,
            resetKey = resetKey,
        )

        WeightInput(
            initialValue = state.value.minGross,
            onValueChange = {
                onMinGrossChanged(onChange, state, it)
            },
            labelRes = Res.string.min_gross,
            resetKey = resetKey,
        )

        WeightInput(
            initialValue = state.value.maxGross,
            onValueChange = {
                onMaxGrossChanged(onChange, state, it)
            },
            labelRes = Res.string.max_gross,
            resetKey = resetKey,
        )
    }
}

/**
 * Minimum and maximum amount as money. These fields are separate from the ticket total fields and
 * write minAmount and maxAmount.
 */
@Composable
private fun renderMinMaxAmountInputs(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    resetKey: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MoneyInput(
            initialValue = state.value.minAmount,
            onValueChange = {
                onMinAmountChanged(onChange, state, it)
            },
            labelRes = Res.string.min_amount,
            resetKey = resetKey,
        )

        MoneyInput(
            initialValue = state.value.maxAmount,
            onValueChange = {
                onMaxAmountChanged(onChange, state, it)
            },
            labelRes = Res.string.max_amount,
            resetKey = resetKey,
        )
    }
}

/**
 * One radio row per TicketSort entry, in enum order. Exactly one row is selected, because sortBy
 * is compared with each entry.
 */
@Composable
private fun renderSortList(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
) {
    // selectableGroup groups the rows for accessibility services as a single set of choices.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (sort in TicketSort.entries) {
            val isSelected = state.value.sortBy == sort

            // The whole 56 dp row is the click target with the radio-button role, so tapping the
            // label also selects the option.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .selectable(
                        selected = isSelected,
                        onClick = { onSortSelected(onChange, sort, state) },
                        role = Role.RadioButton,
                    )
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so that the button itself does not take clicks. Selection goes
                // through the row's selectable modifier.
                RadioButton(
                    selected = state.value.sortBy == sort,
                    onClick = null,
                )

                Text(
                    text = stringResource(sort.sortLabel()),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
        }
    }
}

/**
 * Copies the latest arguments with the new sort and reports them. Filters and text are kept.
 */
private fun onSortSelected(
    onChange: (TicketSearchArguments) -> Unit,
    sort: TicketSort,
    state: State<TicketSearchArguments>,
) {
    val updated = state.value.copy(sortBy = sort)
    onChange(updated)
}

/**
 * Writes only startDate. The pickers' limits keep it on or before the end date, and null removes
 * the filter.
 */
private fun onStartDateChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    date: LocalDate?,
) {
    val updated = state.value.copy(startDate = date)
    onChange(updated)
}

/**
 * Writes only endDate. The pickers' limits keep it on or after the start date.
 */
private fun onEndDateChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    date: LocalDate?,
) {
    val updated = state.value.copy(endDate = date)
    onChange(updated)
}

/**
 * Replaces minAmount with the value converted from the field text, which may be null.
 */
private fun onMinAmountChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Money?,
) {
    val updated = state.value.copy(minAmount = value)
    onChange(updated)
}

/**
 * Replaces maxAmount with the value converted from the field text, which may be null.
 */
private fun onMaxAmountChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Money?,
) {
    val updated = state.value.copy(maxAmount = value)
    onChange(updated)
}

/**
 * Replaces minTicketAmount, which is counted as an active filter whenever it is not null.
 */
private fun onMinTicketAmountChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Money?,
) {
    val updated = state.value.copy(minTicketAmount = value)
    onChange(updated)
}

/**
 * Replaces maxTicketAmount, which is counted as an active filter whenever it is not null.
 */
private fun onMaxTicketAmountChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Money?,
) {
    val updated = state.value.copy(maxTicketAmount = value)
    onChange(updated)
}

/**
 * Replaces minNet with the converted weight.
 */
private fun onMinNetChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Weight?,
) {
    val updated = state.value.copy(minNet = value)
    onChange(updated)
}

/**
 * Replaces maxNet with the converted weight.
 */
private fun onMaxNetChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Weight?,
) {
    val updated = state.value.copy(maxNet = value)
    onChange(updated)
}

/**
 * Replaces minGross with the converted weight.
 */
private fun onMinGrossChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Weight?,
) {
    val updated = state.value.copy(minGross = value)
    onChange(updated)
}

/**
 * Replaces maxGross with the converted weight.
 */
private fun onMaxGrossChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: Weight?,
) {
    val updated = state.value.copy(maxGross = value)
    onChange(updated)
}

/**
 * Replaces status. Null comes from the status_any option and means no status filter.
 */
private fun onStatusChanged(
    onChange: (TicketSearchArguments) -> Unit,
    state: State<TicketSearchArguments>,
    value: TicketStatus?,
) {
    val updated = state.value.copy(status = value)
    onChange(updated)
}

/**
 * Passes the result of parseMoney straight through. Whatever it returns for text it cannot read is
 * what the filter receives.
 */
private fun parseMoneyInput(onChange: (Money?) -> Unit, raw: String) {
    onChange(parseMoney(raw))
}

/**
 * Passes the result of parseWeight straight through to the weight callback.
 */
private fun parseWeightInput(onChange: (Weight?) -> Unit, raw: String) {
    onChange(parseWeight(raw))
}

/*
 * Backs a screen listing one account's price variables, with create, edit and delete actions. The
 * list is read from the repository and kept as state, while separate flows hold the open editor
 * form, an in-flight save flag and the pending delete dialog. A permission check in init decides
 * whether the new, edit and delete-request actions do anything. A save validates the form and
 * skips unchanged variables. It closes the editor only on success, and failures from saving or
 * deleting are reported through the message sink.
 */
package com.dortano.compose.screens.pricevariables

import com.dortano.compose.util.textMessage
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.util.MessageSink
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.PriceVariableRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.price.PriceVariable
import com.dortano.core.model.price.PriceVariableSave
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PriceVariablesViewModel(
    private val repository: PriceVariableRepository,
    private val messageSink: MessageSink,
    accessChecker: AccessChecker,
    private val accountId: AccountId,
    private val userId: UserId,
) : ViewModel() {
    /**
     * Stays false until the init coroutine finishes, so new, edit and delete requests made before
     * then are ignored.
     */
    var canSetPrice by mutableStateOf(false)
        private set

    /**
     * Eager sharing keeps value current even with no UI collector, which matters because
     * saveVariable reads value directly for name checks; it is empty until the repository emits.
     */
    val priceVariables: StateFlow<List<PriceVariable>> = repository.observe(accountId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null means no editor is open.
     */
    private val editorState = MutableStateFlow<PriceVariableForm?>(null)
    val editor: StateFlow<PriceVariableForm?> = editorState.asStateFlow()

    private val savingState = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = savingState.asStateFlow()

    /**
     * Null means no delete dialog is showing.
     */
    private val deletionState = MutableStateFlow<VariableRemovalState?>(null)
    val deletion: StateFlow<VariableRemovalState?> = deletionState.asStateFlow()

    init {
        viewModelScope.launch {
            // A null profile is treated as having no permission.
            canSetPrice = accessChecker.profile(userId)?.hasPermission(Permission.SET_PRICE) ?: false
        }
    }

    fun startNewVariable() {
        if (canSetPrice) editorState.value = PriceVariableForm.blank()
    }

    fun editVariable(variable: PriceVariable) {
        if (canSetPrice) editorState.value = PriceVariableForm.from(variable)
    }

    fun cancelEdit() {
        editorState.value = null
    }

    fun saveVariable(form: PriceVariableForm) {
        // A form whose value cannot be converted is dropped without any message.
        val value = form.toPriceVariableValue() ?: return
        val existingNames = priceVariables.value.map(PriceVariable::name)
        // Rejects invalid forms and any second save while one is still in flight.
        if (!form.isValid(existingNames) || saving.value) return

        val description = form.description.trim()
        // Matches on the trimmed name ignoring case, so a form named "Tax " finds an existing
        // "tax".
        val existing = priceVariables.value.find {
            it.name.equals(form.name.trim(), ignoreCase = true)
        }
        // An unchanged existing variable needs no save; just close the editor.
        if (!form.isNew && existing != null && existing.value == value && existing.description == description) {
            editorState.value = null
            return
        }

        // Captures the editor's identity before the save. If the user cancels or opens another
        // form meanwhile, the reference no longer matches and the newer editor stays open.
        val requestedEditor = editorState.value
        savingState.value = true
        viewModelScope.launch {
            try {
                when (val result = repository.save(
                    PriceVariableSave(
                        name = form.name.trim(),
                        value = value,
                        description = description,
                    ),
                )) {
                    // Only close the editor if it still shows the form that was saved.
                    is SaveResult.Success -> if (editorState.value === requestedEditor) {
                        editorState.value = null
                    }
                    else -> showSaveError(result, "The price variable wasn't saved")
                }
            } finally {
                // Runs even if the save throws or the coroutine is cancelled, so the flag cannot
                // stay stuck at true.
                savingState.value = false
            }
        }
    }

    fun requestDelete(variable: PriceVariable) {
        if (!canSetPrice) return
        viewModelScope.launch {
            // Any usages turn the dialog into InUse instead of Confirm; they are sorted by label
            // and then detail so the list shows in a stable order.
            val uses = repository.usages(accountId, variable.name)
            deletionState.value = if (uses.isEmpty()) {
                VariableRemovalState.Confirm(variable)
            } else {
                VariableRemovalState.InUse(variable, uses.sortedWith(compareBy({ it.label }, { it.detail })))
            }
        }
    }

    fun dismissDelete() {
        deletionState.value = null
    }

    fun confirmDelete() {
        // Only a Confirm state proceeds, so InUse or no dialog makes this a no-op. Clearing the
        // state first closes the dialog before the delete result arrives.
        val confirmation = deletionState.value as? VariableRemovalState.Confirm ?: return
        deletionState.value = null
        viewModelScope.launch {
            val result = repository.delete(confirmation.variable)
            if (result !is SaveResult.Success) {
                showSaveError(result, "${confirmation.variable.name} wasn't deleted")
            }
        }
    }

    /**
     * Turns a failed result into a user message. For example, a ServerError with context "Tax
     * wasn't deleted" shows "Tax wasn't deleted: " followed by the server message. Success shows
     * nothing.
     */
    private fun showSaveError(
        result: SaveResult<*>,
        context: String,
    ) {
        when (result) {
            is SaveResult.Success -> Unit
            is SaveResult.NetworkError -> messageSink.show(
                textMessage("Network error: $context"),
            )
            is SaveResult.ServerError -> messageSink.show(
                textMessage("$context: ${result.message}"),
            )
        }
    }

    /**
     * Holds a provider for each constructor argument. Each invoke calls every provider and builds
     * a new ViewModel through newInstance.
     */
    class PriceVariablesViewModelFactory private constructor(
        private val repository: Provider<PriceVariableRepository>,
        private val messageSink: Provider<MessageSink>,
        private val accessChecker: Provider<AccessChecker>,
        private val accountId: Provider<AccountId>,
        private val userId: Provider<UserId>,
    ) : dev.zacsweers.metro.internal.Factory<PriceVariablesViewModel> {
        override fun invoke() = newInstance(
            repository.invoke(),
            messageSink.invoke(),
            accessChecker.invoke(),
            accountId.invoke(),
            userId.invoke(),
        )

        companion object {
            // Builds the factory from the providers, because the constructor is private.
            @JvmStatic
            fun ofProviders(
                repository: Provider<PriceVariableRepository>,
                messageSink: Provider<MessageSink>,
                accessChecker: Provider<AccessChecker>,
                accountId: Provider<AccountId>,
                userId: Provider<UserId>,
            ) = PriceVariablesViewModelFactory(repository, messageSink, accessChecker, accountId, userId)

            // Constructs the ViewModel directly from already-resolved dependencies.
            @JvmStatic
            fun newInstance(
                repository: PriceVariableRepository,
                messageSink: MessageSink,
                accessChecker: AccessChecker,
                accountId: AccountId,
                userId: UserId,
            ) = PriceVariablesViewModel(repository, messageSink, accessChecker, accountId, userId)
        }
    }
}

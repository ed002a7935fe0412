/*
 * Backs a screen that creates or edits one category. Its single state flow is fed by a permission
 * observer and, for an existing category, by a one-time load; both start in init. saveCategory
 * checks the name, checks that no other category in the account already uses it, then saves;
 * deleteCategory removes the existing category. Both actions are gated by the shared busy and
 * canEdit flags, and success is reported by setting navigateBack rather than by a callback.
 */
package com.dortano.compose.screens.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.name_required
import com.dortano.compose.generated.resources.name_taken
import com.dortano.compose.generated.resources.name_too_long
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.toMessage
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.observe
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A null categoryId means a new category: saving then builds a fresh CategoryId, and
 * deleteCategory fails its requirement.
 */
class CategoryEditViewModel @AssistedInject constructor(
    private val repository: AdjustmentRepository,
    private val sessionChecker: AccessChecker,
    private val snackbar: MessageSink,
    private val accountId: AccountId,
    private val userId: UserId,
    @Assisted private val categoryId: CategoryId?,
) : ViewModel() {
    
    /**
     * Internal, so code in the same module can write it; everything else reads through state.
     */
    internal val mutableState = MutableStateFlow(CategoryUiState())
    val state = mutableState.asStateFlow()
    
    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(Factory::class)
    @ContributesIntoMap(SessionScope::class)
    fun interface Factory : ManualViewModelAssistedFactory {
        fun create(
            categoryId: CategoryId?,
        ): CategoryEditViewModel
    }
    
    init {
        // Keeps canEdit in step with the permission for as long as the view model lives; until the
        // first value arrives, canEdit keeps the CategoryUiState default.
        viewModelScope.launch {
            sessionChecker
                .observe(userId, Permission.EDIT_CATEGORIES)
                .collect { value ->
                    mutableState.update { it.copy(canEdit = value) }
                }
        }
        // Only an existing category is loaded, and the loaded value is what the name-uniqueness
        // check compares against.
        categoryId?.let {
            viewModelScope.launch {
                val category = repository.getCategory(it)
                mutableState.update { it.copy(category = category) }
            }
        }
    }
    
    fun saveCategory(name: String, description: String, notes: String) {
        // Ignores the call while another save or delete is running, or when the user lacks
        // permission.
        if (state.value.busy || !state.value.canEdit) {
            return
        }
        
        mutableState.update { it.copy(busy = true) }
        
        // The checks run inside the try, so the finally clears busy on every early return as well.
        viewModelScope.launch {
            try {
                if (name.isBlank()) {
                    mutableState.update { it.copy(nameError = Res.string.name_required) }
                    return@launch
                }
                
                // The limit counts String length: a 50-character name passes and a 51-character
                // name is rejected.
                if (name.length > 50) {
                    mutableState.update { it.copy(nameError = Res.string.name_too_long) }
                    return@launch
                }
                
                val existing = repository.findByName(accountId, name)
                
                // A name that is found is allowed only when it belongs to the loaded category, so
                // saving a category under its own name passes. If the category has not loaded yet,
                // any match counts as taken.
                if (existing != null && state.value.category?.id?.let { existing.id == it } != true) {
                    mutableState.update { it.copy(nameError = Res.string.name_taken) }
                    return@launch
                }
                
                // Removes any error left from an earlier attempt before the repository save.
                clearError()
                
                // Blank description and notes are sent as null, not as empty strings.
                val result = repository.saveCategory(
                    CategorySave(
                        id = this@CategoryEditViewModel.categoryId ?: CategoryId(),
                        accountId = accountId,
                        name = name,
                        textColor = description.takeIf { it.isNotBlank() },
                        backgroundColor = notes.takeIf { it.isNotBlank() },
                    )
                )
                
                // On failure the user stays on the screen and sees a message; only success sets
                // navigateBack for the UI to act on.
                when (result) {
                    is SaveResult.NetworkError -> snackbar.show("Network error while saving category".toMessage())
                    is SaveResult.ServerError -> snackbar.show("Server error while saving category: ${result.message}".toMessage())
                    is SaveResult.Success -> mutableState.update { it.copy(navigateBack = true) }
                }
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }
    
    fun deleteCategory() {
        // Throws IllegalArgumentException when called for a new category.
        require(categoryId != null)
        
        if (state.value.busy || !state.value.canEdit) {
            return
        }
        
        mutableState.update { it.copy(busy = true) }
        
        viewModelScope.launch {
            val result = repository.deleteCategory(categoryId)
            
            when (result) {
                is SaveResult.NetworkError -> snackbar.show("Network error while saving category".toMessage())
                is SaveResult.ServerError -> snackbar.show("Server error while saving category: ${result.message}".toMessage())
                is SaveResult.Success -> mutableState.update { it.copy(navigateBack = true) }
            }
            // Runs on the same coroutine after the result has been handled.
            mutableState.update { it.copy(busy = false) }
        }
    }
    
    /**
     * Also called by saveCategory once all the name checks pass.
     */
    fun clearError() {
        mutableState.update { it.copy(nameError = null) }
    }
}

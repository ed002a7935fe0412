package com.dortano.compose.screens.quickwordsettings

import com.dortano.compose.util.textMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarMessage
import com.dortano.core.common.util.StringUtils
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.PermissionChecks
import com.dortano.core.data.QuickWordRepository
import com.dortano.core.data.mapper.QuickWordMapper
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.Permission
import com.dortano.core.model.QuickWord
import com.dortano.core.model.QuickWordId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * ViewModel for the quick-words settings screen.
 *
 * Reads the live QW list for the currently selected location from the repository, tracks whether
 * the current user may edit, and persists changes.
 */
@Inject
class QuickWordsViewModel(
    private val repository: QuickWordRepository,
    accessChecker: AccessChecker,
    private val messages: MessageSink,
    preferences: PreferenceManager,
    private val accountId: AccountId,
    private val userId: UserId,
) : ViewModel() {

    /** The currently selected location from preferences. */
    private val locationId: StateFlow<LocationId?> = preferences.locationId
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Whether the user holds [Permission.EDIT_QUICK_WORDS]. */
    val canEdit = PermissionChecks.check(accessChecker, userId, Permission.EDIT_QUICK_WORDS)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * transformLatest drops the previous location's observation when the location changes; with no
     * location selected the list is empty.
     */
    val quickWords = locationId
        .transformLatest { locationId ->
            emitAll(locationId?.let { repository.observe(accountId, it) } ?: flowOf(emptyList()))
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Build an empty QW to append to the end of the current location's list, or null. */
    fun draftQuickWord(): QuickWord? {
        // Returns null when the user cannot edit or no location is selected.
        if (!canEdit.value) return null
        val locationId = locationId.value ?: return null
        val id = QuickWordId()
        // An invalid last key is treated as absent, so the new key is generated without a lower
        // bound.
        val lastKey = quickWords.value.lastOrNull()?.orderKey?.takeIf { StringUtils.isValidKey(it) }
        return QuickWord(id, locationId, StringUtils.between(lastKey, null), "", null, null)
    }

    /** Save a single QW. */
    fun saveQuickWord(word: QuickWord) {
        saveQuickWords(listOf(word))
    }

    /**
     * Re-key the QW with [id] in [list] between its neighbours when its key no longer sorts
     * between theirs. Falls back to re-keying the whole list in one write when the neighbours'
     * keys are invalid or out of order.
     */
    fun reorderQuickWord(id: QuickWordId, list: List<QuickWord>) {
        val index = list.indexOfFirst { it.id == id }
        // An id not in the list is ignored.
        if (index < 0) return
        val updated = list[index]
        val before = list.getOrNull(index - 1)?.orderKey
        val after  = list.getOrNull(index + 1)?.orderKey

        // The key must sort strictly between its neighbours; a key equal to either neighbour also
        // counts as a collision.
        val collision = (before != null && before >= updated.orderKey) ||
                        (after  != null && updated.orderKey >= after)
        if (!collision) return

        // Re-key only this item when every present neighbour key is valid and the two sort
        // strictly in order; otherwise a single midpoint cannot be trusted, so the whole list is
        // re-keyed.
        if (listOfNotNull(before, after).all { StringUtils.isValidKey(it) } && (before == null || after == null || before < after)) {
            saveQuickWords(listOf(updated.copy(orderKey = StringUtils.between(before, after))))
        } else {
            // Each new key is generated after the previous one, so keys strictly increase in list
            // order regardless of the old keys.
            var prev: String? = null
            val rekeyed = list.map { qw ->
                val key = StringUtils.between(prev, null)
                prev = key
                qw.copy(orderKey = key)
            }
            saveQuickWords(rekeyed)
        }
    }

    /** Delete [word] if the user may edit. */
    fun deleteQuickWord(word: QuickWord) {
        if (!canEdit.value) return
        viewModelScope.launch { handleResult(repository.delete(word.id, userId)) }
    }

    private fun saveQuickWords(words: List<QuickWord>) {
        // Permission is re-checked at save time; without it the whole batch is dropped silently.
        if (!canEdit.value) return
        viewModelScope.launch {
            val dtos = words.map { QuickWordMapper.toDto(it, accountId) }
            handleResult(repository.save(dtos, userId))
        }
    }

    private fun handleResult(result: SaveResult<Unit>) {
        // Success produces no message; only failures reach the snackbar.
        when (result) {
            is SaveResult.Success -> Unit
            is SaveResult.NetworkError ->
                messages.show(textMessage("Network error"))
            is SaveResult.ServerError ->
                messages.show(textMessage("Server error: ${result.message}"))
        }
    }
}

/*
 * Exposes an account's till sessions to the UI as a StateFlow, sharing the repository's flow and
 * starting from an empty list until the first value arrives.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.data.repository.CashDrawerRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.till.TillSession
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@Inject
class CashDrawerViewModel(
	repository: CashDrawerRepository,
	private val accountId: AccountId,
) : ViewModel() {
	
	/**
	 * The upstream stays collected for five seconds after the last subscriber leaves, so a quick
	 * resubscribe reuses it instead of restarting the query.
	 */
	private val items = repository.getSessions(accountId)
		.stateIn(
			scope = viewModelScope,
			started = SharingStarted.WhileSubscribed(5_000),
			initialValue = emptyList(),
		)
	
	fun getItems(): StateFlow<List<TillSession>> {
		return items
	}
	
}

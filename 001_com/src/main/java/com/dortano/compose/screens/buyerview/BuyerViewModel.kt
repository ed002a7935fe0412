/*
 * Gives a screen a buyer's account and shipments for one user id, which the caller supplies
 * through the assisted Factory while Metro injects both repositories. Both repository calls run
 * once, during construction, and their results are stored in the two properties.
 */
package com.dortano.compose.screens.buyerview

import androidx.lifecycle.ViewModel
import com.dortano.core.data.AccountRepository2
import com.dortano.core.data.BuyerRepository
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlin.uuid.Uuid

class BuyerViewModel @AssistedInject constructor(
    ticketRepository: BuyerRepository,
    accountRepository: AccountRepository2,
    @Assisted
    private val userId: Uuid,
): ViewModel() {
    /**
     * Contributed into the SessionScope graph's map of manual assisted factories under the
     * Factory::class key, so a caller looks it up by that key and passes in the userId.
     */
    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(Factory::class)
    @ContributesIntoMap(SessionScope::class)
    interface Factory : ManualViewModelAssistedFactory {
        fun create(userId: Uuid): BuyerViewModel
    }
    val account = ticketRepository.buyer(accountId = userId)
    val tickets  = accountRepository.shipments(accountId = userId)
}

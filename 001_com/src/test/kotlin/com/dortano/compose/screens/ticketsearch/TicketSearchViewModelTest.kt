/*
 * Tests that the ticket search view model's paged results follow its arguments. Two tickets are
 * set up to differ in commodity, status and customer, and then each of three argument sets must
 * leave exactly one of them listed.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.TicketFixture
import com.dortano.core.data.loaded
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.TicketStatus
import kotlin.test.Test
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TicketSearchViewModelTest {
    @Test
    fun `the search lists the tickets its text and filters match`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val copper = fixture.commodity("Copper", "3")
            val brass = fixture.commodity("Brass", "1")
            // This ticket gets copper and a customer named Smith; the other gets brass and is
            // held.
            val smiths = fixture.ticket()
            fixture.weighed(smiths, copper, gross = 100)
            fixture.tickets.setCustomer(fixture.user, smiths, fixture.customer("Smith", "Jo"))
            val small = fixture.ticket()
            fixture.weighed(small, brass, gross = 5)
            fixture.tickets.setStatus(fixture.user, small, TicketStatus.HELD)
            val viewModel = TicketSearchViewModel(
                fixture.tickets, AdjustmentRepository(base.database), CommodityFilterSource(base.database), fixture.preferences,
                base.accountId, SavedStateHandle(),
            )

            // The results follow the arguments once the search has run.
            suspend fun showsOnly(vararg expected: Any) {
                // Polls every 50 ms until the loaded ids equal expected in that order; it never
                // fails by itself, so the timeout ends a mismatch.
                while (viewModel.pagingData.loaded().map { it.ticket.id } != expected.toList()) delay(50)
            }
            try {
                withTimeout(10_000) {
                    // Only the held ticket matches the status filter.
                    viewModel.updateArguments(TicketSearchArguments(status = TicketStatus.HELD))
                    showsOnly(small)
                    // The lowercase text must find the ticket whose customer is Smith.
                    viewModel.updateArguments(TicketSearchArguments(text = "smi"))
                    showsOnly(smiths)
                    // Only the brass ticket matches the commodity filter.
                    viewModel.updateArguments(TicketSearchArguments(commodityId = brass))
                    showsOnly(small)
                }
            } finally {
                // Cancels and awaits the view model's scope, since nothing clears the view model
                // in this test.
                viewModel.viewModelScope.coroutineContext.job.cancelAndJoin()
            }
        }
    }
}

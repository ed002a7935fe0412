/*
 * Checks weight editing in ItemEditViewModel on one weighed ticket item over a local database. It
 * uses real repositories and use cases, and a print queue that does nothing. The test waits until
 * the view model reports the item editable, then sets a tare and reads the recomputed item. It
 * then sends a negative gross and checks both the refusal message and the unchanged gross.
 */
package com.dortano.compose.screens.itemeditor

import com.dortano.compose.print.PrintQueueApi
import com.dortano.compose.util.SnackbarMessage
import com.dortano.compose.util.SnackbarMessageData
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.common.value.Weight
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.domain.usecase.AttachFileUseCase
import com.dortano.core.domain.usecase.ChangeItemPriceUseCase
import com.dortano.core.domain.usecase.MoveItemUseCase
import com.dortano.core.domain.usecase.UpdateGrossWeightUseCase
import com.dortano.core.domain.usecase.UpdateTareWeightUseCase
import com.dortano.core.print.PrintDocument
import com.dortano.core.print.PrintSettings
import io.github.jan.supabase.createSupabaseClient
import kotlin.test.Test
import kotlin.test.assertEquals
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path

class ItemEditViewModelTest {

    @Test
    fun `tare sets the net weight and amount, and an out-of-range gross is refused with a message`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            // Copper is priced at 2. The fixture's gross of 1000 is stored as Weight(1000_000), as
            // the last assertion shows, so one fixture unit is 1000 in Weight.
            val commodity = fixture.commodity("Copper", "2")
            val item = fixture.weighed(fixture.ticket(), commodity, gross = 1000)
            val database = fixture.database
            val folder = Path(base.folder.path)
            val config = AppConfig(AppTarget.LOCAL, folder, folder, null, folder)
            val messages = SnackbarMessageQueue()
            // Satisfies PrintQueueApi without printing: selecting a printer returns a lease that
            // does nothing, and every enqueued document is dropped.
            val printer = object : PrintQueueApi {
                override fun selectPrinter(settings: PrintSettings) = AutoCloseable {}
                override suspend fun enqueue(document: PrintDocument) = Unit
            }
            val viewModel = ItemEditViewModel.FactoryBuilder.newInstance(
                AdjustmentRepository(database), CommodityFilterSource(database),
                AccessChecker(database, createSupabaseClient("http://127.0.0.1:9", "anon") {}),
                fixture.tickets, fixture.tickets, AccountRepository(database, createSupabaseClient("http://127.0.0.1:9", "anon") {}),
                MoveItemUseCase(fixture.tickets), UpdateGrossWeightUseCase(fixture.tickets),
                UpdateTareWeightUseCase(fixture.tickets), AttachFileUseCase(PictureRepository(database, config)),
                ChangeItemPriceUseCase(database), messages, printer, base.scope(),
                base.accountId.value, fixture.user.value, item.value,
            )
            try {
                // Setting weights starts only after isEditable turns true.
                withTimeout(10_000) { viewModel.isEditable.first { it } }

                viewModel.setTareWeight(Weight(200_000))
                val weighed = withTimeout(10_000) { viewModel.item.first { it?.tareWeight == Weight(200_000) } }!!
                // Net is gross less tare: 1000_000 - 200_000 = 800_000, which is 800 units. At 2
                // per unit the amount is 1600.00, written as 1600_00 cents.
                assertEquals(Weight(800_000), weighed.weight)
                assertEquals(1600_00, weighed.amount.cents)

                viewModel.setGrossWeight(Weight(-1))
                // The message is read with no wait, so the refusal must already be queued when
                // setGrossWeight returns. single() also fails if any other message was posted.
                assertEquals("Gross weight is out of range", messages.messages.value.single().textOf())
                assertEquals(Weight(1000_000), viewModel.item.value?.grossWeight)
            } finally {
                // Cancelling here, inside use, stops the view model's coroutines before the
                // database fixture is closed.
                viewModel.viewModelScope.coroutineContext.job.cancelAndJoin()
            }
        }
    }

    /**
     * Throws ClassCastException if the message carries anything other than plain text.
     */
    private fun SnackbarMessage.textOf(): String = (data as SnackbarMessageData.Text).text
}

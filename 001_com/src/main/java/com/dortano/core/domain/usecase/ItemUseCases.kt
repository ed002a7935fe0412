package com.dortano.core.domain.usecase

import com.dortano.core.common.value.Weight
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.TicketRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.Item
import com.dortano.core.model.SaveResult
import com.dortano.core.model.TicketId
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.io.files.Path

/** Sets an item's gross weight; its amount is priced again. */
@Inject
class UpdateGrossWeightUseCase(private val tickets: TicketRepository) {
    suspend fun execute(accountId: Uuid, ownerId: Uuid, itemId: Uuid, ticketId: TicketId, weight: Weight?): SaveResult<Unit> =
        tickets.updateGrossWeight(itemId, weight)
}

/** Sets an item's tare weight; its amount is priced again. */
@Inject
class UpdateTareWeightUseCase(private val tickets: TicketRepository) {
    suspend fun execute(accountId: Uuid, ownerId: Uuid, itemId: Uuid, ticketId: TicketId, weight: Weight?): SaveResult<Unit> =
        tickets.updateTareWeight(itemId, weight)
}

/** Moves an item to another commodity (none with a null id), priced from the list again. */
@Inject
class MoveItemUseCase(private val tickets: TicketRepository) {
    suspend fun execute(accountId: Uuid, ownerId: Uuid, item: Item, commodityId: CommodityId?): SaveResult<Unit> =
        tickets.updateCommodity(item.id.value, commodityId)
}

/** Attaches a file (a picture taken at the scale) to an item. */
@Inject
class AttachFileUseCase(private val pictures: PictureRepository) {
    suspend fun execute(accountId: Uuid, ownerId: Uuid, itemId: Uuid, name: String, path: Path) {
        pictures.store(AccountId(accountId), "ticket_item", itemId, name, path)
    }
}

/*
 * Moves one customer's tickets and vehicles to another and soft-deletes the first, all in one
 * database write. Each moved row is upserted locally and queued with recordChange. Tickets are
 * queued as partial JSON payloads, and vehicles as full DTOs. The removed customer is queued
 * through CustomerRepository.
 */
package com.dortano.core.domain.usecase

import com.dortano.core.data.CustomerRepository
import com.dortano.core.data.UPSERT
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.now
import com.dortano.core.data.recordChange
import com.dortano.core.data.toDto
import com.dortano.core.data.toVehicle
import com.dortano.core.data.write
import com.dortano.core.model.CustomerId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.network.model.VehicleDTO
import dev.zacsweers.metro.Inject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Merges two records of one customer: [remove]'s tickets and vehicles go to [keep], and [remove] is deleted. */
@Inject
class MergeCustomersUseCase(private val database: AccountDatabase, private val customers: CustomerRepository) {
    /**
     * All changes share one timestamp, time, so the moved rows and the deletion carry the same
     * modified_at.
     */
    suspend fun execute(userId: UserId, keep: CustomerId, remove: CustomerId): SaveResult<Unit> = database.write {
        val dao = database.customers()
        val time = now()
        val from = remove.toString()
        for (ticket in dao.ticketsOf(from)) {
            // customer_id and vendor_id are checked separately. A ticket where the removed
            // customer is only the vendor keeps its own customer.
            val moved = ticket.copy(
                customer_id = if (ticket.customer_id == from) keep.toString() else ticket.customer_id,
                vendor_id = if (ticket.vendor_id == from) keep.toString() else ticket.vendor_id,
                modified_at = time,
                modified_by_user_id = userId.toString(),
            )
            database.tickets().upsert(moved)
            // The queued change holds only the rewritten columns and the editing user, not the
            // whole ticket.
            val payload = JsonObject(
                mapOf(
                    "id" to JsonPrimitive(moved.id), "customer_id" to JsonPrimitive(moved.customer_id),
                    "vendor_id" to JsonPrimitive(moved.vendor_id), "modified_by_user_id" to JsonPrimitive(userId.toString()),
                )
            )
            database.recordChange("ticket", moved.id, UPSERT, JsonObject.serializer(), payload)
        }
        for (vehicle in dao.vehiclesOf(from)) {
            // Every vehicle of the removed customer is reassigned outright, with no check of its
            // own fields.
            val moved = vehicle.copy(customer_id = keep.toString(), modified_at = time)
            dao.upsertVehicle(moved)
            database.recordChange("vehicle", moved.id, UPSERT, VehicleDTO.serializer(), moved.toVehicle().toDto())
        }
        // If the removed customer has no row, the block ends here. The tickets and vehicles are
        // still moved, but nothing is deleted.
        val removed = dao.get(from)?.copy(deleted_at = time, modified_at = time) ?: return@write
        // A soft delete: the customer row stays, with deleted_at and modified_at both set to time.
        dao.upsert(removed)
        customers.recordCustomer(removed)
    }
}

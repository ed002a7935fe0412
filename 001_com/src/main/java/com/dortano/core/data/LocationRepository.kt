/*
 * Reads the account's locations from the local database as models and saves edits to them. Reads
 * convert each row with toLocation, turning the stored id strings back into typed ids. A save
 * builds the full row from the LocationSave, stamps it with the current time, upserts it, and
 * records a pending upsert change for the upload. Both happen in one write transaction, so either
 * both land or neither does.
 */
package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.LocationEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.Location
import com.dortano.core.model.LocationId
import com.dortano.core.model.LocationSave
import com.dortano.core.model.SaveResult
import com.dortano.core.model.price.PriceListId
import com.dortano.core.network.model.LocationDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The account's locations; the selected one is kept by the preferences. */
@Inject
class LocationRepository(private val database: AccountDatabase) {
    private val locations = database.locations()

    fun getLocations(accountId: AccountId): Flow<List<Location>> = locationsFor(accountId.value)

    fun locationsFor(accountId: Uuid): Flow<List<Location>> =
        locations.observeAll(accountId.toString()).map { rows -> rows.map { it.toLocation() } }

    /**
     * Throws IllegalStateException when no row has this id; findLocation returns null instead.
     */
    suspend fun getLocation(id: Uuid): Location =
        checkNotNull(locations.get(id.toString())) { "No location $id" }.toLocation()

    suspend fun findLocation(id: Uuid): Location? = locations.get(id.toString())?.toLocation()

    suspend fun save(save: LocationSave): SaveResult<Unit> = database.write {
        // The row is rebuilt from the save, except deleted_at, which is copied from the stored
        // row. Saving therefore never sets or clears a deletion, and a new location gets null.
        val row = LocationEntity(
            id = save.id.toString(),
            account_id = save.accountId.toString(),
            name = save.name,
            address1 = save.address1,
            address2 = save.address2,
            town = save.town,
            region = save.region,
            postcode = save.postcode,
            country = save.country,
            phone_number = save.phoneNumber,
            email = save.email,
            default_price_list_id = save.defaultPriceListId?.toString(),
            modified_at = now(),
            deleted_at = locations.get(save.id.toString())?.deleted_at,
        )
        locations.upsert(row)
        // The DTO takes its ids, name and timestamps from the converted row, so the pending change
        // carries the same modified_at as the stored row.
        val location = row.toLocation()
        database.recordChange(
            "location", save.id, UPSERT, LocationDTO.serializer(),
            LocationDTO(
                location.id, location.accountId, location.name, save.address1, save.address2, save.town,
                save.region, save.postcode, save.country, save.phoneNumber, save.email, save.defaultPriceListId,
                location.modifiedAt, location.deletedAt,
            ),
        )
    }
}

/**
 * Uuid.parse throws on a malformed id string, so a bad stored id fails the read of that location.
 */
internal fun LocationEntity.toLocation() = Location(
    id = LocationId(Uuid.parse(id)),
    accountId = AccountId(Uuid.parse(account_id)),
    name = name,
    address = Address(address1, address2, town, region, postcode, country),
    phoneNumber = phone_number,
    email = email,
    defaultPriceListId = default_price_list_id?.let { PriceListId(Uuid.parse(it)) },
    modifiedAt = modified_at.toInstant(),
    deletedAt = deleted_at?.toInstant(),
)

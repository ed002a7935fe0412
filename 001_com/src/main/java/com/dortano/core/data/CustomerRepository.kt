/*
 * Reads and writes the account's customers and their vehicles in the local database. Customer rows
 * become Customer values through the suspending toCustomer. It also queries the row's pictures to
 * fill the license front and back, so every mapped row costs one picture query. Writes upsert the
 * row inside database.write and record an UPSERT change whose DTO is built from that row. Deletes
 * are soft, setting deleted_at, and reads of single customers and vehicles skip deleted rows.
 */
package com.dortano.core.data

import androidx.paging.PagingData
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.CustomerEntity
import com.dortano.core.data.local.VehicleEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerId
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.LicensePictureLabel
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.Vehicle
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import com.dortano.core.network.model.CustomerDTO
import com.dortano.core.network.model.VehicleDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate

/** The account's customers (drivers and vendors) with their license pictures. */
@Inject
class CustomerRepository(private val database: AccountDatabase) {
    private val customers = database.customers()

    /**
     * bizTypes is trimmed before it reaches the DAO search, so " dealer " becomes "dealer"; each
     * row in a page is mapped by toCustomer.
     */
    fun search(accountId: AccountId, bizTypes: String, cityRef: Uuid? = null, pageSize: Int = 20): Flow<PagingData<Customer>> =
        database.paged(pageSize, { customers.search(accountId.toString(), bizTypes.trim()) }) { toCustomer(it) }

    /**
     * Forwards to search with an empty bizTypes and no cityRef.
     */
    fun customers(accountId: AccountId, pageSize: Int = 20): Flow<PagingData<Customer>> =
        search(accountId, "", null, pageSize)

    /**
     * database.observe is given the customer and picture tables and getCustomer as its query, so
     * the value covers the row and its license pictures. filterNotNull hides a missing or deleted
     * customer.
     */
    fun observeCustomer(id: CustomerId): Flow<Customer> =
        database.observe("customer", "picture") { getCustomer(id) }.filterNotNull()

    /**
     * A soft-deleted row reads as null, just like a missing one.
     */
    suspend fun getCustomer(id: CustomerId): Customer? = customers.get(id.toString())?.takeIf { it.deleted_at == null }?.let { toCustomer(it) }

    suspend fun getCustomerById(id: CustomerId): Customer? = getCustomer(id)

    /** The account's other customers with the same license number, or the same names. */
    suspend fun checkForCustomer(
        accountId: AccountId,
        familyName: String?,
        givenNames: String?,
        licenseNumber: String?,
    ): List<Customer> = customers.matching(accountId.toString(), familyName, givenNames, licenseNumber).map { toCustomer(it) }

    suspend fun insertCustomer(userId: UserId, save: CustomerSave): SaveResult<Unit> = database.write {
        val time = now()
        // Positional arguments must follow CustomerEntity's column order. Dates are stored in
        // their toString form and createdAt as epoch milliseconds, while modified_at takes now()
        // and deleted_at is null.
        val row = CustomerEntity(
            save.id.toString(), save.accountId.toString(), save.familyName, save.givenNames, save.licenseNumber,
            save.licenseExpiry?.toString(), save.dateOfBirth?.toString(), save.address1, save.address2, save.town,
            save.region, save.postcode, save.country, save.phoneNumber, save.email, save.banned,
            save.priceListId?.toString(), save.companyName, save.accountNumber, save.taxId,
            save.createdAt.toEpochMilliseconds(), time, null,
        )
        // An upsert, so an existing id is overwritten as well as a new one inserted.
        customers.upsert(row)
        recordCustomer(row)
    }

    /** Soft delete (the customer view's delete dialog): the row stays with deleted_at set and drops out of every read. */
    suspend fun deleteCustomer(userId: UserId, customerId: CustomerId): SaveResult<Unit> = database.write {
        val time = now()
        // One now() value stamps both deleted_at and modified_at; an unknown id writes nothing and
        // records no change.
        val deleted = customers.get(customerId.toString())?.copy(deleted_at = time, modified_at = time) ?: return@write
        customers.upsert(deleted)
        recordCustomer(deleted)
    }

    internal suspend fun recordCustomer(row: CustomerEntity) {
        // The full row goes up as an UPSERT, so a soft delete reaches the backend as a row with
        // deleted_at set.
        database.recordChange("customer", row.id, UPSERT, CustomerDTO.serializer(), row.toDto())
    }

    internal suspend fun toCustomer(row: CustomerEntity): Customer {
        // Pictures are looked up by the customer id. A label equal to Front or Back picks the
        // license side, the first match wins, and no match gives null.
        val pictures = database.pictures().forEntity(row.id).map { it.toPicture() }
        return Customer(
            id = CustomerId(row.id.toUuid()),
            accountId = AccountId(row.account_id.toUuid()),
            familyName = row.family_name,
            givenNames = row.given_names,
            licenseNumber = row.license_number,
            licenseExpiry = row.license_exp_date?.let(LocalDate::parse),
            dateOfBirth = row.date_of_birth?.let(LocalDate::parse),
            address = Address(row.address1, row.address2, row.town, row.region, row.postcode, row.country),
            phoneNumber = row.phone_number,
            email = row.email,
            banned = row.banned,
            priceListId = row.price_list_id?.let { PriceListId(it.toUuid()) },
            companyName = row.company_name,
            accountNumber = row.account_number,
            taxId = row.tax_id,
            createdAt = row.created_at.toInstant(),
            licenseFront = pictures.firstOrNull { it.label == LicensePictureLabel.Front.name },
            licenseBack = pictures.firstOrNull { it.label == LicensePictureLabel.Back.name },
        )
    }
}

/**
 * Turns the stored strings back into typed values: dates through LocalDate.parse, ids through
 * toUuid and timestamps through toInstant.
 */
internal fun CustomerEntity.toDto() = CustomerDTO(
    CustomerId(id.toUuid()), AccountId(account_id.toUuid()), family_name, given_names, license_number,
    license_exp_date?.let(LocalDate::parse), date_of_birth?.let(LocalDate::parse), address1, address2, town, region,
    postcode, country, phone_number, email, banned, price_list_id?.let { PriceListId(it.toUuid()) }, company_name,
    account_number, tax_id, created_at.toInstant(), deleted_at?.toInstant(), modified_at.toInstant(),
)

/** The customers' vehicles. */
@Inject
class VehicleRepository(private val database: AccountDatabase) {
    private val customers = database.customers()

    // Customer ids go to the DAO as strings, and each emitted list of rows is mapped through
    // toVehicle.
    fun observeVehicles(customerIds: List<CustomerId>): Flow<List<Vehicle>> =
        customers.observeVehicles(customerIds.map { it.toString() }).map { rows -> rows.map { it.toVehicle() } }

    // A soft-deleted vehicle reads as null.
    suspend fun getVehicle(id: VehicleId): Vehicle? = customers.vehicle(id.toString())?.takeIf { it.deleted_at == null }?.toVehicle()

    suspend fun saveVehicle(save: VehicleSave, userId: UserId): SaveResult<Unit> = database.write {
        // A full row from the save object, with modified_at from now() and deleted_at null, so
        // saving a soft-deleted vehicle's id restores it.
        val row = VehicleEntity(
            save.id.toString(), save.accountId.toString(), save.ownerId.toString(), save.plateNumber, save.plateState,
            save.make, save.model, save.color, save.year, save.vin, save.description, now(), null,
        )
        customers.upsertVehicle(row)
        // The DTO comes from the stored row through toVehicle, so the upload carries the same
        // modified_at.
        database.recordChange("vehicle", row.id, UPSERT, VehicleDTO.serializer(), row.toVehicle().toDto())
    }
}

internal fun VehicleEntity.toVehicle() = Vehicle(
    VehicleId(id.toUuid()), AccountId(account_id.toUuid()), CustomerId(customer_id.toUuid()), plate_number, plate_state,
    make, model, color, year, vin, description, modified_at.toInstant(), deleted_at?.toInstant(),
)

internal fun Vehicle.toDto() = VehicleDTO(
    id, accountId, customerId, plateNumber, plateState, make, model, color, year, vin, description, modifiedAt, deletedAt,
)

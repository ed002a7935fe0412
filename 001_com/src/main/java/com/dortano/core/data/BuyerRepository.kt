/*
 * Reads and writes the account's buyers and carriers in the local database. Reads map entity rows
 * to model values through toBuyer and toCarrier, as pages, observed flows or single lookups. Each
 * save builds a complete row from the save object and upserts it. In the same database.write block
 * it records an UPSERT change with a DTO of the same values, for ChangeRepository to upload.
 */
package com.dortano.core.data

import androidx.paging.PagingData
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.BuyerEntity
import com.dortano.core.data.local.CarrierEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerId
import com.dortano.core.model.BuyerSave
import com.dortano.core.model.Carrier
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CarrierSave
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.network.model.BuyerDTO
import com.dortano.core.network.model.CarrierDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The buyers the yard ships to. */
@Inject
class BuyerRepository(private val database: AccountDatabase) {
    private val buyers = database.buyers()

    /**
     * Hands the DAO's paged query and the row mapping to database.paged; rows come out as Buyer
     * through toBuyer.
     */
    fun buyersPaging(accountId: Uuid, pageSize: Int): Flow<PagingData<Buyer>> =
        database.paged(pageSize, { buyers.paged(accountId.toString()) }) { it.toBuyer() }

    /**
     * Same pages as buyersPaging, with the account id unwrapped to its Uuid.
     */
    fun customers(accountId: AccountId, pageSize: Int): Flow<PagingData<Buyer>> = buyersPaging(accountId.value, pageSize)

    /**
     * Observes the buyer row with this id and emits null while there is none.
     */
    fun buyer(accountId: Uuid): Flow<Buyer?> = buyers.observe(accountId.toString()).map { it?.toBuyer() }

    suspend fun getBuyer(id: BuyerId): Buyer? = buyers.get(id.toString())?.toBuyer()

    suspend fun saveBuyer(userId: UserId, buyer: BuyerSave): SaveResult<Unit> = database.write {
        // Every column comes from the save object, so saving overwrites the whole stored row;
        // modified_at is stamped with now().
        val row = BuyerEntity(
            buyer.id.toString(), buyer.accountId.toString(), buyer.name, buyer.accountNumber, buyer.taxId, buyer.address1,
            buyer.address2, buyer.town, buyer.region, buyer.postcode, buyer.country, buyer.phoneNumber, buyer.email, now(),
        )
        buyers.upsert(row)
        // The DTO reuses row.modified_at, so the uploaded timestamp matches the stored one.
        database.recordChange(
            "buyer", row.id, UPSERT, BuyerDTO.serializer(),
            BuyerDTO(
                buyer.id, buyer.accountId, buyer.name, buyer.accountNumber, buyer.taxId, buyer.address1, buyer.address2, buyer.town,
                buyer.region, buyer.postcode, buyer.country, buyer.phoneNumber, buyer.email, row.modified_at.toInstant(),
            ),
        )
    }
}

/** The carriers that take shipments. */
@Inject
class CarrierRepository(private val database: AccountDatabase) {
    /**
     * Carriers are read and written through the buyers DAO, under its carrier-named methods.
     */
    private val buyers = database.buyers()

    fun carrier(id: Uuid): Flow<Carrier?> = buyers.observeCarrier(id.toString()).map { it?.toCarrier() }

    fun carriers(accountId: AccountId, pageSize: Int): Flow<PagingData<Carrier>> = pagedCarriers(accountId.value, pageSize)

    fun pagedCarriers(accountId: Uuid, pageSize: Int): Flow<PagingData<Carrier>> =
        database.paged(pageSize, { buyers.pagedCarriers(accountId.toString()) }) { it.toCarrier() }

    suspend fun getCarrier(carrierId: Uuid): Carrier? = buyers.carrier(carrierId.toString())?.toCarrier()

    suspend fun save(userId: UserId, carrier: CarrierSave): SaveResult<Unit> = database.write {
        // As for buyers: a full row built from the save object and stamped with now(), whose
        // modified_at the DTO below reuses.
        val row = CarrierEntity(
            carrier.id.toString(), carrier.accountId.toString(), carrier.name, carrier.accountNumber, carrier.taxId,
            carrier.address1, carrier.address2, carrier.town, carrier.region, carrier.postcode, carrier.country,
            carrier.phoneNumber, carrier.email, now(),
        )
        buyers.upsertCarrier(row)
        database.recordChange(
            "carrier", row.id, UPSERT, CarrierDTO.serializer(),
            CarrierDTO(
                carrier.id, carrier.accountId, carrier.name, carrier.accountNumber, carrier.taxId, carrier.address1,
                carrier.address2, carrier.town, carrier.region, carrier.postcode, carrier.country, carrier.phoneNumber,
                carrier.email, row.modified_at.toInstant(),
            ),
        )
    }
}

/**
 * Arguments are positional and must follow Buyer's constructor order; the same holds for toCarrier
 * below.
 */
internal fun BuyerEntity.toBuyer() = Buyer(
    BuyerId(id.toUuid()), AccountId(account_id.toUuid()), name, account_number, tax_id,
    Address(address1, address2, town, region, postcode, country), phone_number, email, modified_at.toInstant(),
)

internal fun CarrierEntity.toCarrier() = Carrier(
    CarrierId(id.toUuid()), AccountId(account_id.toUuid()), name, account_number, tax_id,
    Address(address1, address2, town, region, postcode, country), phone_number, email, modified_at.toInstant(),
)

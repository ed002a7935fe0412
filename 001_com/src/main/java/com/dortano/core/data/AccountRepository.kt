/*
 * Keeps the signed-in account's local copy in step with the backend and records the owner's edits
 * to it. pull loads every mirrored table's rows once. subscribe then applies later changes from a
 * realtime channel until its coroutine is cancelled. Both write into the same AccountDatabase that
 * getAccount, fetchAccount and account read. save rewrites the stored account row and, in the same
 * write block, records an UPSERT change carrying AccountUpdateDTO for ChangeRepository to upload.
 */
package com.dortano.core.data

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.accountNotFound
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.resourceMessage
import com.dortano.core.common.value.Money
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.AccountEntity
import com.dortano.core.model.Account
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.ApiResult
import com.dortano.core.model.ErrorMessage
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.network.model.AccountUpdateDTO
import dev.zacsweers.metro.Inject
import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlin.coroutines.cancellation.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** The session's realtime subscriptions are kept by the account repository. */
typealias SubscriptionManager = AccountRepository

/** The signed-in account: its details as last synced and the owner's edits to them. */
@Inject
class AccountRepository(private val database: AccountDatabase, private val supabase: SupabaseClient) {
    /**
     * The accounts DAO, taken once from the database and used by every read and by save.
     */
    private val accounts = database.accounts()

    /**
     * Applies the account's rows changed elsewhere to the local database until cancelled; a failed
     * join or change goes to [onError].
     */
    suspend fun subscribe(accountId: AccountId, onJoined: suspend () -> Unit = {}, onError: suspend (ErrorMessage) -> Unit) {
        // One channel per account, named after its id; the finally block removes it however
        // subscribe ends.
        val channel = supabase.channel("account:$accountId")
        try {
            coroutineScope {
                for (table in database.mirroredTables()) {
                    // Every table's change flow is set up and launched before the channel is
                    // joined below, so all mirrored tables are listened to from the join on.
                    channel.postgresChangeFlow<PostgresAction>(schema = "public") { this.table = table.name }
                        .onEach { action ->
                            try {
                                // A failing apply is reported and the flow keeps collecting, so
                                // one bad change does not stop the ones after it.
                                database.apply(table, action)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that stopping the subscription is
                                // never reported as an error.
                                throw e
                            } catch (e: Exception) {
                                onError(ExceptionError(e))
                            }
                        }
                        .launchIn(this)
                }
                // Suspends until the channel has joined; a failed join throws and reaches the
                // outer catch, which reports it to onError.
                channel.subscribe(blockUntilSubscribed = true)
                try {
                    // An error from onJoined is reported, but the subscription stays open.
                    onJoined()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onError(ExceptionError(e))
                }
                // Holds the scope open until the caller cancels.
                awaitCancellation()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(ExceptionError(e))
        } finally {
            // removeChannel suspends, and a suspending call in a cancelled coroutine throws at
            // once, so NonCancellable lets the channel be removed on cancellation too.
            withContext(NonCancellable) { supabase.realtime.removeChannel(channel) }
        }
    }

    /**
     * Stores the account's rows as the backend holds them (it answers with the signed-in account's
     * rows only), so a device starts with what was made elsewhere before it subscribed.
     */
    suspend fun pull() {
        // Tables are pulled one after another; an exception from any query propagates, and the
        // tables after it are not stored.
        for (table in database.mirroredTables()) {
            database.store(table, supabase.postgrest.from(table.name).select().decodeList<JsonObject>())
        }
    }

    /**
     * Reads only the local database and emits null while the row is absent.
     */
    fun getAccount(id: AccountId): Flow<Account?> = accounts.observe(id.toString()).map { it?.toAccount() }

    /**
     * Local lookup only: ApiResult.Success with the mapped account, or ApiResult.NotFound when no
     * row has this id.
     */
    suspend fun fetchAccount(id: Uuid): ApiResult<Account> =
        accounts.get(id.toString())?.let { ApiResult.Success(it.toAccount()) } ?: ApiResult.NotFound

    /** The account, or null after telling [messages] that it wasn't found. */
    suspend fun account(id: AccountId, messages: MessageSink): Account? =
        when (val result = fetchAccount(id.value)) {
            is ApiResult.Success -> result.value
            else -> {
                // Every result other than Success shows the not-found message before returning
                // null.
                messages.show(resourceMessage(Res.string.accountNotFound))
                null
            }
        }

    suspend fun save(
        userId: UserId,
        accountId: AccountId,
        name: String,
        phone: String,
        email: String,
        address: Address,
        roundingIncrement: Money?,
        signatureMessage: String,
        leadsUsername: String?,
        leadsPassword: String?,
        leadsStoreId: Int?,
        leadsAutoSubmit: Boolean,
        cashDrawerEnabled: Boolean,
    ): SaveResult<Unit> = database.write {
        // The stored row is the base, so columns the form does not edit (id, owner, currency,
        // unit, created_at) keep their values. A missing row throws IllegalStateException with the
        // text "No account <id>". A null roundingIncrement stores null; otherwise its cents are
        // stored.
        val row = checkNotNull(accounts.get(accountId.toString())) { "No account $accountId" }.copy(
            name = name,
            phone_number = phone,
            email = email,
            address1 = address.address1,
            address2 = address.address2,
            town = address.town,
            region = address.region,
            postcode = address.postcode,
            country = address.country,
            rounding_interval = roundingIncrement?.cents,
            signature_message = signatureMessage,
            leads_username = leadsUsername,
            leads_password = leadsPassword,
            leads_store_id = leadsStoreId,
            leads_auto_submit = leadsAutoSubmit,
            cash_drawer_enabled = cashDrawerEnabled,
        )
        accounts.upsert(row)
        // Recorded after the local upsert, in the same write block; the DTO carries
        // roundingIncrement as Money rather than cents.
        database.recordChange(
            "account", accountId, UPSERT, AccountUpdateDTO.serializer(),
            AccountUpdateDTO(
                accountId, address.address1, address.address2, address.town, address.region, address.postcode,
                address.country, name, phone, email, roundingIncrement, signatureMessage, leadsUsername,
                leadsPassword, leadsStoreId, leadsAutoSubmit, cashDrawerEnabled,
            ),
        )
    }
}

/**
 * Uuid.parse and UnitOfMeasure.valueOf throw on a malformed id or an unknown unit name, so one bad
 * row fails the whole mapping. rounding_interval holds cents and is wrapped back into Money, with
 * null staying null.
 */
internal fun AccountEntity.toAccount() = Account(
    id = AccountId(Uuid.parse(id)),
    name = name,
    address = Address(address1, address2, town, region, postcode, country),
    phoneNumber = phone_number,
    email = email,
    createdAt = created_at.toInstant(),
    defaultUnitOfMeasure = UnitOfMeasure.valueOf(unit),
    owner = UserId(Uuid.parse(owner)),
    roundingIncrement = rounding_interval?.let(::Money),
    signatureMessage = signature_message,
    currency = Currency.forCode(CurrencyCode.parse(currency)),
    leadsUsername = leads_username,
    leadsPassword = leads_password,
    leadsStoreId = leads_store_id,
    leadsAutoSubmit = leads_auto_submit,
    cashDrawerEnabled = cash_drawer_enabled,
)

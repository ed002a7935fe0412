/*
 * Reads and writes the account's price variables in the local account database. Reads map entity
 * rows to models: the value is stored as text and parsed back to a BigDecimal, and the millisecond
 * times become instants. Saves and deletes run inside database.write and always in the same order:
 * look up the current row, upsert the new row, then record the change with the row's DTO. A delete
 * only flags the row. usages searches tier formulas for a variable's name.
 */
package com.dortano.core.data

import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.PriceVariableEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.price.PriceVariable
import com.dortano.core.model.price.PriceVariableId
import com.dortano.core.model.price.PriceVariableSave
import com.dortano.core.model.price.PriceVariableSortKey
import com.dortano.core.network.model.PriceVariableDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The signed-in account's price variables, the named values that price formulas use. */
@Inject
class PriceVariableRepository(
    private val database: AccountDatabase,
    private val accountId: AccountId,
) {
    /**
     * The price DAO is taken once and shared by every method here.
     */
    private val prices = database.prices()

    fun observe(accountId: AccountId): Flow<List<PriceVariable>> = variables(accountId.value)

    /**
     * Each emission of the DAO's rows is mapped again as a whole list, so callers always see the
     * full current set.
     */
    fun variables(accountId: Uuid): Flow<List<PriceVariable>> =
        prices.observeVariables(accountId.toString()).map { rows -> rows.map { it.toVariable() } }

    /** Sets the variable named [save]'s name (in any letter case) to the new value, or makes it. */
    suspend fun save(save: PriceVariableSave): SaveResult<Unit> = database.write {
        val time = now()
        // The lookup uses the constructor's account, and the match on name decides whether the
        // call updates or inserts.
        val existing = prices.findVariable(accountId.toString(), save.name)
        // An existing row keeps its id and creation time, so renaming only the letter case updates
        // the same variable. Its effective date moves to now.
        val row = existing?.copy(
            variable_name = save.name,
            current_value = save.value.toString(),
            description = save.description,
            effective_date = time,
            modified_at = time,
        ) ?: PriceVariableEntity(
            PriceVariableId().toString(), accountId.toString(), save.name, save.value.toString(), save.description,
            time, false, time, time,
        )
        // The row is stored before the change is recorded, so the recorded DTO matches the stored
        // row.
        prices.upsertVariable(row)
        database.recordChange("price_variable", row.id, UPSERT, PriceVariableDTO.serializer(), row.toDto())
    }

    suspend fun delete(variable: PriceVariable): SaveResult<Unit> = database.write {
        // When the id has no row, the block returns before storing or recording anything.
        val row = prices.getVariable(variable.id.toString()) ?: return@write
        // A delete is a soft delete. The row stays with deleted set to true and goes out as an
        // UPSERT, not a DELETE.
        val deleted = row.copy(deleted = true, modified_at = now())
        prices.upsertVariable(deleted)
        database.recordChange("price_variable", row.id, UPSERT, PriceVariableDTO.serializer(), deleted.toDto())
    }

    /** The price list items whose tier formulas use the variable [name] as a whole word. */
    suspend fun usages(accountId: AccountId, name: String): List<PriceVariableSortKey> {
        // The escaped name has to stand alone. With the name "fee", the pattern matches "fee*2"
        // and "FEE+1", but not "feed" or "my_fee".
        val word = Regex("(?<![A-Za-z0-9_])${Regex.escape(name)}(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
        return prices.formulasMentioning(accountId.toString(), name)
            .filter { word.containsMatchIn(it.formula) }
            .map { PriceVariableSortKey(it.priceListName, it.commodityName, it.formula) }
            .distinct()
    }
}

/**
 * Uuid.parse and toBigDecimal throw on a malformed id or value text.
 */
private fun PriceVariableEntity.toVariable() = PriceVariable(
    id = PriceVariableId(Uuid.parse(id)),
    name = variable_name,
    value = PriceVariableValue(current_value.toBigDecimal()),
    description = description,
    effectiveDate = effective_date.toInstant(),
    updatedAt = modified_at.toInstant(),
)

private fun PriceVariableEntity.toDto() = PriceVariableDTO(
    PriceVariableId(Uuid.parse(id)), AccountId(Uuid.parse(account_id)), variable_name,
    PriceVariableValue(current_value.toBigDecimal()), description, effective_date.toInstant(), deleted,
    created_at.toInstant(), modified_at.toInstant(),
)

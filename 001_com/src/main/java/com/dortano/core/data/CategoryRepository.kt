/*
 * Reads and writes the account's categories in the local database. The several observe methods all
 * delegate to categoriesFor and differ only in name and in whether the id comes as AccountId or
 * Uuid. Saves and soft deletes upsert the row inside one database.write block. In that block they
 * also record an UPSERT change whose DTO is built from the stored row.
 */
package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.CategoryEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.Category
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.SaveResult
import com.dortano.core.network.model.CategoryDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The account's categories (callers name it AdjustmentRepository). */
@Inject
class AdjustmentRepository(private val database: AccountDatabase) {
    private val categories = database.categories()

    fun observeCategories(accountId: AccountId): Flow<List<Category>> = categoriesFor(accountId.value)

    fun observeCategories(accountId: Uuid): Flow<List<Category>> = categoriesFor(accountId)

    /**
     * Each emitted list of rows is mapped to categories one by one.
     */
    fun categoriesFor(accountId: Uuid): Flow<List<Category>> =
        categories.observeAll(accountId.toString()).map { rows -> rows.map { it.toCategory() } }

    fun categories(accountId: Uuid): Flow<List<Category>> = categoriesFor(accountId)

    fun observeAll(accountId: Uuid): Flow<List<Category>> = categoriesFor(accountId)

    fun observeAdjustments(accountId: AccountId): Flow<List<Category>> = categoriesFor(accountId.value)

    suspend fun getCategories(accountId: AccountId): List<Category> =
        categories.getAll(accountId.toString()).map { it.toCategory() }

    suspend fun getCategory(id: CategoryId): Category? = categories.get(id.toString())?.toCategory()

    /** The account's category named [name] in any letter case, for the uniqueness check. */
    suspend fun findByName(accountId: AccountId, name: String): Category? =
        categories.findByName(accountId.toString(), name)?.toCategory()

    suspend fun saveCategory(save: CategorySave): SaveResult<Unit> = database.write {
        // deleted_at is set to null, so saving with the id of a soft-deleted category brings it
        // back.
        val row = CategoryEntity(
            id = save.id.toString(),
            account_id = save.accountId.toString(),
            name = save.name,
            text_color = save.textColor,
            background_color = save.backgroundColor,
            modified_at = now(),
            deleted_at = null,
        )
        categories.upsert(row)
        // The DTO is built from the row as stored, so the upload carries the same modified_at.
        database.recordChange("category", save.id, UPSERT, CategoryDTO.serializer(), row.toCategory().toDto())
    }

    /** Soft delete: the row stays with deleted_at set and drops out of every read. */
    suspend fun deleteCategory(id: CategoryId): SaveResult<Unit> = database.write {
        // An unknown id writes nothing and records no change.
        val row = categories.get(id.toString()) ?: return@write
        val deleted = row.copy(deleted_at = now(), modified_at = now())
        categories.upsert(deleted)
        // Sent as UPSERT with deleted_at set, not as DELETE, so the backend keeps the row as well.
        database.recordChange("category", id, UPSERT, CategoryDTO.serializer(), deleted.toCategory().toDto())
    }
}

/**
 * Uuid.parse throws on a malformed id; deleted_at stays null for live rows.
 */
internal fun CategoryEntity.toCategory() = Category(
    id = CategoryId(Uuid.parse(id)),
    accountId = AccountId(Uuid.parse(account_id)),
    name = name,
    textColor = text_color,
    backgroundColor = background_color,
    modifiedAt = modified_at.toInstant(),
    deletedAt = deleted_at?.toInstant(),
)

private fun Category.toDto() = CategoryDTO(id, accountId, name, textColor, backgroundColor, modifiedAt, deletedAt)

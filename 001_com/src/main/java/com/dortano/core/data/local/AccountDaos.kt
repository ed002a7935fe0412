/*
 * Declares Room data access interfaces for the account's local tables: accounts, users and roles,
 * locations, categories, commodities, price lists with their items, tiers and variables, quick
 * words, and the queue of pending changes. Many of these tables have both one-off suspend reads
 * and Flow reads of the same query, and the Upsert methods insert or replace by primary key. Most
 * list queries skip soft-deleted rows (deleted_at set, or the deleted flag for price variables)
 * and sort names case-insensitively, though some lookups by id do not filter. Pending changes form
 * a queue that is read in id order, marked with an error text on failure and deleted by id.
 */
package com.dortano.core.data.local

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {
    @Query("SELECT * FROM account WHERE id = :id")
    fun observe(id: String): Flow<AccountEntity?>

    @Query("SELECT * FROM account WHERE id = :id")
    suspend fun get(id: String): AccountEntity?

    @Upsert
    suspend fun upsert(account: AccountEntity)
}

@Dao
interface UserDao {
    @Query("SELECT * FROM user WHERE id = :id")
    fun observe(id: String): Flow<UserEntity?>

    @Query("SELECT * FROM user WHERE id = :id")
    suspend fun get(id: String): UserEntity?

    @Query("SELECT * FROM user WHERE account_id = (SELECT account_id FROM user WHERE id = :userId) ORDER BY name COLLATE NOCASE")
    fun observeColleagues(userId: String): Flow<List<UserEntity>>

    /**
     * Only roles that are not soft-deleted; observeRoles and roles share this query, as a Flow and
     * as a one-off read.
     */
    @Query("SELECT role_id FROM user_role WHERE user_id = :userId AND deleted_at IS NULL")
    fun observeRoles(userId: String): Flow<List<String>>

    @Query("SELECT role_id FROM user_role WHERE user_id = :userId AND deleted_at IS NULL")
    suspend fun roles(userId: String): List<String>

    @Query("SELECT * FROM user_role WHERE deleted_at IS NULL")
    fun observeAllRoles(): Flow<List<UserRoleEntity>>

    @Upsert
    suspend fun upsert(user: UserEntity)

    @Upsert
    suspend fun upsertRoles(roles: List<UserRoleEntity>)

    /**
     * Soft delete: stamps deleted_at on the user's live roles, so they drop out of every role
     * query above; rows already deleted keep their earlier stamp.
     */
    @Query("UPDATE user_role SET deleted_at = :deletedAt WHERE user_id = :userId AND deleted_at IS NULL")
    suspend fun deleteRoles(userId: String, deletedAt: Long)
}

@Dao
interface LocationDao {
    @Query("SELECT * FROM location WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    fun observeAll(accountId: String): Flow<List<LocationEntity>>

    /**
     * Live locations of every account in the database, with no account filter.
     */
    @Query("SELECT * FROM location WHERE deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    fun observeAny(): Flow<List<LocationEntity>>

    /**
     * No deleted_at filter, so a deleted location is still returned.
     */
    @Query("SELECT * FROM location WHERE id = :id")
    suspend fun get(id: String): LocationEntity?

    @Upsert
    suspend fun upsert(location: LocationEntity)
}

@Dao
interface CategoryDao {
    @Query("SELECT * FROM category WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    fun observeAll(accountId: String): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM category WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    suspend fun getAll(accountId: String): List<CategoryEntity>

    /**
     * A deleted category reads as null.
     */
    @Query("SELECT * FROM category WHERE id = :id AND deleted_at IS NULL")
    suspend fun get(id: String): CategoryEntity?

    @Query("SELECT * FROM category WHERE account_id = :accountId AND name = :name COLLATE NOCASE AND deleted_at IS NULL LIMIT 1")
    suspend fun findByName(accountId: String, name: String): CategoryEntity?

    @Upsert
    suspend fun upsert(category: CategoryEntity)
}

@Dao
interface CommodityDao {
    @Query("SELECT * FROM commodity WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    fun observeAll(accountId: String): Flow<List<CommodityEntity>>

    @Query("SELECT * FROM commodity WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    suspend fun getAll(accountId: String): List<CommodityEntity>

    /** Commodities of [categoryId] (all when null) whose name or button name holds [query]. */
    @Query(
        "SELECT * FROM commodity WHERE deleted_at IS NULL AND (:categoryId IS NULL OR category_id = :categoryId) " +
            "AND (name LIKE '%' || :query || '%' OR button_name LIKE '%' || :query || '%') ORDER BY name COLLATE NOCASE"
    )
    /**
     * A null categoryId matches every category, and an empty query matches every name; there is no
     * account filter.
     */
    fun observeFiltered(categoryId: String?, query: String): Flow<List<CommodityEntity>>

    /**
     * Unlike get below, this does not skip deleted commodities.
     */
    @Query("SELECT * FROM commodity WHERE id = :id")
    fun observe(id: String): Flow<CommodityEntity?>

    /**
     * A deleted commodity reads as null.
     */
    @Query("SELECT * FROM commodity WHERE id = :id AND deleted_at IS NULL")
    suspend fun get(id: String): CommodityEntity?

    @Upsert
    suspend fun upsert(commodity: CommodityEntity)
}

@Dao
interface PriceDao {
    /**
     * Default lists come first (is_default DESC), then the rest by name.
     */
    @Query("SELECT * FROM price_list WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY is_default DESC, name COLLATE NOCASE")
    fun observeLists(accountId: String): Flow<List<PriceListEntity>>

    @Query("SELECT * FROM price_list WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY is_default DESC, name COLLATE NOCASE")
    suspend fun lists(accountId: String): List<PriceListEntity>

    /**
     * Clears the default flag on every default list of the account at once, stamping modified_at.
     */
    @Query("UPDATE price_list SET is_default = 0, modified_at = :modifiedAt WHERE account_id = :accountId AND is_default = 1")
    suspend fun clearDefault(accountId: String, modifiedAt: Long)

    @Upsert
    suspend fun upsertList(list: PriceListEntity)

    @Query("SELECT * FROM price_list_item WHERE price_list_id = :priceListId")
    fun observeItems(priceListId: String): Flow<List<PriceListItemEntity>>

    /**
     * In SQLite, min_weight IS NOT NULL is 0 for a null minimum, so tiers without a lower bound
     * sort first, followed by the rest in ascending order of minimum.
     */
    @Query("SELECT * FROM price_tier ORDER BY min_weight IS NOT NULL, min_weight")
    fun observeTiers(): Flow<List<PriceTierEntity>>

    @Query("SELECT * FROM price_tier WHERE price_list_item_id = :itemId ORDER BY min_weight IS NOT NULL, min_weight")
    suspend fun tiers(itemId: String): List<PriceTierEntity>

    @Upsert
    suspend fun upsertItem(item: PriceListItemEntity)

    /**
     * Tiers are replaced, not upserted: delete the item's tiers, then pass the new set to
     * insertTiers.
     */
    @Query("DELETE FROM price_tier WHERE price_list_item_id = :itemId")
    suspend fun deleteTiers(itemId: String)

    /**
     * A plain insert, so a tier with an existing key fails instead of replacing the old one.
     */
    @Insert
    suspend fun insertTiers(tiers: List<PriceTierEntity>)

    /** Price list items whose tier formulas mention [name], with the list and commodity names. */
    @Query(
        "SELECT DISTINCT pl.name AS priceListName, c.name AS commodityName, t.formula AS formula " +
            "FROM price_tier t JOIN price_list_item i ON i.id = t.price_list_item_id " +
            "JOIN price_list pl ON pl.id = i.price_list_id JOIN commodity c ON c.id = i.commodity_id " +
            "WHERE i.account_id = :accountId AND pl.deleted_at IS NULL AND c.deleted_at IS NULL " +
            "AND t.formula LIKE '%' || :name || '%'"
    )
    /**
     * A plain substring match, so a name that is part of a longer variable name also matches;
     * DISTINCT collapses repeats across tiers.
     */
    suspend fun formulasMentioning(accountId: String, name: String): List<FormulaUse>

    /**
     * Variables use a deleted flag instead of deleted_at.
     */
    @Query("SELECT * FROM price_variable WHERE account_id = :accountId AND deleted = 0 ORDER BY variable_name COLLATE NOCASE")
    fun observeVariables(accountId: String): Flow<List<PriceVariableEntity>>

    /**
     * The name match ignores case, and LIMIT 1 returns a single row even if names differ only by
     * case.
     */
    @Query("SELECT * FROM price_variable WHERE account_id = :accountId AND variable_name = :name COLLATE NOCASE AND deleted = 0 LIMIT 1")
    suspend fun findVariable(accountId: String, name: String): PriceVariableEntity?

    @Query("SELECT * FROM price_variable WHERE id = :id")
    suspend fun getVariable(id: String): PriceVariableEntity?

    @Upsert
    suspend fun upsertVariable(variable: PriceVariableEntity)
}

/** One formula that mentions a price variable, and where it stands. */
data class FormulaUse(
    val priceListName: String,
    val commodityName: String,
    val formula: String,
)

@Dao
interface QuickWordDao {
    /**
     * Rank orders the words, and id breaks ties.
     */
    @Query("SELECT * FROM quick_word WHERE location_id = :locationId ORDER BY rank, id")
    fun observe(locationId: String): Flow<List<QuickWordEntity>>

    @Upsert
    suspend fun upsert(words: List<QuickWordEntity>)

    @Query("DELETE FROM quick_word WHERE id = :id")
    suspend fun delete(id: String)
}

@Dao
interface PendingChangeDao {
    @Insert
    suspend fun insert(change: PendingChangeEntity)

    /**
     * Oldest first by id, the order in which the queue is read.
     */
    @Query("SELECT * FROM pending_change ORDER BY id")
    suspend fun all(): List<PendingChangeEntity>

    /**
     * Counts every queued change, failed ones included.
     */
    @Query("SELECT COUNT(*) FROM pending_change")
    fun observeCount(): Flow<Int>

    @Query("SELECT * FROM pending_change ORDER BY id")
    fun observeAll(): Flow<List<PendingChangeEntity>>

    /**
     * Keeps the change in the queue with its error text.
     */
    @Query("UPDATE pending_change SET error = :error WHERE id = :id")
    suspend fun fail(id: Long, error: String)

    /**
     * Removes one change from the queue by id.
     */
    @Query("DELETE FROM pending_change WHERE id = :id")
    suspend fun delete(id: Long)
}

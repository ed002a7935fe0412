package com.dortano.core.data.local

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

// Rows of the account's data, one table per backend table (column names as on the wire). Ids are
// uuid strings, instants epoch milliseconds, money whole cents, weights thousandths; a row with
// deleted_at set is soft-deleted and hidden from every read.

@Entity(tableName = "account")
data class AccountEntity(
    @PrimaryKey val id: String,
    val name: String,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phone_number: String?,
    val email: String?,
    val unit: String,
    val owner: String,
    val rounding_interval: Long?,
    val signature_message: String?,
    val currency: String,
    val leads_username: String?,
    val leads_password: String?,
    val leads_store_id: Int?,
    val leads_auto_submit: Boolean,
    val cash_drawer_enabled: Boolean,
    val created_at: Long,
)

@Entity(tableName = "user", indices = [Index("account_id")])
data class UserEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val email: String,
    val name: String,
    val weighmaster_license: String?,
    val modified_at: Long,
)

@Entity(tableName = "user_role", primaryKeys = ["user_id", "role_id"])
data class UserRoleEntity(
    val user_id: String,
    val role_id: String,
    val deleted_at: Long?,
)

@Entity(tableName = "location", indices = [Index("account_id")])
data class LocationEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val name: String,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phone_number: String?,
    val email: String?,
    val default_price_list_id: String?,
    val modified_at: Long,
    val deleted_at: Long?,
)

@Entity(tableName = "category", indices = [Index("account_id")])
data class CategoryEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val name: String,
    val text_color: String?,
    val background_color: String?,
    val modified_at: Long,
    val deleted_at: Long?,
)

@Entity(tableName = "commodity", indices = [Index("account_id"), Index("category_id")])
data class CommodityEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val button_name: String?,
    val category_id: String,
    val name: String,
    val unit_of_measure: String,
    val is_vehicle: Boolean,
    val text_color: String?,
    val background_color: String?,
    val purchasable: Boolean,
    val sellable: Boolean,
    val public_price: Boolean,
    val modified_at: Long,
    val deleted_at: Long?,
)

@Entity(tableName = "price_list", indices = [Index("account_id")])
data class PriceListEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val name: String,
    val is_default: Boolean,
    val modified_at: Long,
    val deleted_at: Long?,
)

@Entity(tableName = "price_list_item", indices = [Index("price_list_id"), Index("commodity_id")])
data class PriceListItemEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val commodity_id: String,
    val price_list_id: String,
    val effective_date: Long,
    val pricing_unit: String,
    val modified_at: Long,
)

@Entity(tableName = "price_tier", indices = [Index("price_list_item_id")])
data class PriceTierEntity(
    @PrimaryKey(autoGenerate = true) val rowid: Long = 0,
    val price_list_item_id: String,
    val min_weight: Long?,
    val max_weight: Long?,
    val formula: String,
)

@Entity(tableName = "price_variable", indices = [Index("account_id")])
data class PriceVariableEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val variable_name: String,
    val current_value: String,
    val description: String,
    val effective_date: Long,
    val deleted: Boolean,
    val created_at: Long,
    val modified_at: Long,
)

@Entity(tableName = "quick_word", indices = [Index("location_id")])
data class QuickWordEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val location_id: String,
    val rank: String,
    val value: String,
    val text_color: String?,
    val background_color: String?,
    val modified_at: Long,
)

/**
 * A local write that the backend hasn't taken yet: the table and row it changed, the operation
 * (upsert, delete, replace for a user's whole role list, or the name of a server function) and
 * the JSON payload to send (the wire form of the row).
 */
@Entity(tableName = "pending_change")
data class PendingChangeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val table_name: String,
    val row_id: String,
    val operation: String,
    val payload: String,
    val created_at: Long,
    /** The backend's answer to the last failed upload of this change; null while none failed. */
    val error: String? = null,
)

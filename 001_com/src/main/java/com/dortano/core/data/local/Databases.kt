/*
 * Defines two Room databases that use the bundled SQLite driver. The account database holds the
 * account's synced rows and its queued uploads, and the device database holds only IP cameras.
 * Each companion's open(config) turns a file name into a path in the app's data folder, creating
 * the folder when missing, and passes that path to open(file). Both builders go through
 * configured(), so their suspend queries run on Dispatchers.IO. Only the account database
 * registers a migration, and its DAOs can return PagingSource through PagingSourceConverter.
 */
package com.dortano.core.data.local

import androidx.room3.Dao
import androidx.room3.Database
import androidx.room3.DaoReturnTypeConverters
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import androidx.room3.Query
import androidx.room3.Room
import androidx.room3.migration.Migration
import androidx.sqlite.execSQL
import androidx.room3.RoomDatabase
import androidx.room3.Upsert
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.dortano.core.common.AppConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

/** The account's data as last synced plus the local changes not yet uploaded. */
@Database(
    entities = [
        AccountEntity::class, UserEntity::class, UserRoleEntity::class, LocationEntity::class,
        CategoryEntity::class, CommodityEntity::class, PriceListEntity::class, PriceListItemEntity::class,
        PriceTierEntity::class, PriceVariableEntity::class, QuickWordEntity::class, PendingChangeEntity::class,
        CustomerEntity::class, VehicleEntity::class, TicketEntity::class, TicketItemEntity::class, PaymentEntity::class,
        TicketAuditEntity::class, PictureEntity::class, BuyerEntity::class, CarrierEntity::class, ShipmentEntity::class,
        PackageEntity::class, InventoryReconciliationEntity::class, TillStationEntity::class,
        DeviceStationBindingEntity::class, TillSessionEntity::class, TillCountEntity::class, TillMovementEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
/**
 * With this converter, any DAO of this database can declare a PagingSource return type, and each
 * such query is paged by the OffsetPagingSource the converter builds.
 */
@DaoReturnTypeConverters(PagingSourceConverter::class)
abstract class AccountDatabase : RoomDatabase() {
    abstract fun accounts(): AccountDao
    abstract fun users(): UserDao
    abstract fun locations(): LocationDao
    abstract fun categories(): CategoryDao
    abstract fun commodities(): CommodityDao
    abstract fun prices(): PriceDao
    abstract fun quickWords(): QuickWordDao
    abstract fun pendingChanges(): PendingChangeDao
    abstract fun customers(): CustomerDao
    abstract fun tickets(): TicketDao
    abstract fun pictures(): PictureDao
    abstract fun pricing(): PricingDao
    abstract fun buyers(): BuyerDao
    abstract fun shipments(): ShipmentDao
    abstract fun tills(): TillDao

    companion object {
        /**
         * A file still at version 1 is upgraded by FAILED_CHANGES, so every existing pending
         * change gets a null error column. No other migration is registered, so Room refuses to
         * open a file at any other older version.
         */
        fun open(file: String): AccountDatabase =
            Room.databaseBuilder<AccountDatabase>(file).configured().addMigrations(FAILED_CHANGES).build()

        /** Version 2 keeps the answer to a change's failed upload. */
        private val FAILED_CHANGES = Migration(1, 2) { it.execSQL("ALTER TABLE pending_change ADD COLUMN error TEXT") }

        /** The account database in the app's data folder. */
        fun open(config: AppConfig): AccountDatabase = open(config.dataFile("account.db"))
    }
}

/** An IP camera this device knows (the device's own data, not the account's). */
@Entity(tableName = "ip_camera")
data class IpCameraEntity(
    @PrimaryKey val id: String,
    val name: String,
    val url: String,
    val username: String?,
    val password: String?,
)

@Dao
interface IpCameraDao {
    /**
     * COLLATE NOCASE ignores letter case when sorting, so "alpha" comes before "Beta" rather than
     * after it.
     */
    @Query("SELECT * FROM ip_camera ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<IpCameraEntity>>

    /**
     * Nothing here makes names unique, so if several cameras share a name, LIMIT 1 returns one of
     * them in no set order.
     */
    @Query("SELECT * FROM ip_camera WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): IpCameraEntity?

    @Query("SELECT * FROM ip_camera WHERE id = :id")
    suspend fun get(id: String): IpCameraEntity?

    @Upsert
    suspend fun upsert(camera: IpCameraEntity)

    /**
     * Deleting an id that is not in the table changes no rows and raises no error.
     */
    @Query("DELETE FROM ip_camera WHERE id = :id")
    suspend fun delete(id: String)
}

/** The device's own data: what this machine keeps whichever account signs in. */
@Database(entities = [IpCameraEntity::class], version = 1, exportSchema = false)
abstract class DeviceDatabase : RoomDatabase() {
    abstract fun cameras(): IpCameraDao

    companion object {
        /**
         * Unlike the account database, no migration is registered here, because the schema is
         * still at version 1.
         */
        fun open(file: String): DeviceDatabase =
            Room.databaseBuilder<DeviceDatabase>(file).configured().build()

        /** The device database in the app's data folder. */
        fun open(config: AppConfig): DeviceDatabase = open(config.dataFile("device.db"))
    }
}

/**
 * Both databases use this builder step. The bundled driver brings its own SQLite build, and
 * suspend DAO queries are dispatched on Dispatchers.IO.
 */
private fun <T : RoomDatabase> RoomDatabase.Builder<T>.configured(): RoomDatabase.Builder<T> =
    setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)

/** The path of [name] in the app's data folder, which is made when missing. */
internal fun AppConfig.dataFile(name: String): String =
    File(dataDirectory().toString()).also { it.mkdirs() }.resolve(name).path

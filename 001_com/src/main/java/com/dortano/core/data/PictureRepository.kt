package com.dortano.core.data

import com.dortano.core.common.AppConfig
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.PictureEntity
import com.dortano.core.data.local.dataFile
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LicensePictureLabel
import com.dortano.core.model.Picture
import com.dortano.core.model.SaveResult
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.VehicleId
import com.dortano.core.network.model.PictureDTO
import dev.zacsweers.metro.Inject
import java.io.File
import java.io.FileNotFoundException
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.io.files.Path

/**
 * Pictures and attached files of tickets, items, customers, vehicles, packages and users. A file is
 * copied into the app's picture folder and recorded as a picture row with a pending change; the
 * upload sends the file from [PictureEntity.local_path] to the photo storage under its key.
 */
@Inject
class PictureRepository(private val database: AccountDatabase, private val config: AppConfig) {
    private val pictures = database.pictures()

    /** Stores [source] as [name] (its extension kept) of the entity [entityPath]/[entityId]. */
    suspend fun store(accountId: AccountId, entityPath: String, entityId: Uuid, name: String, source: Path): Picture {
        val from = File(source.toString())
        val filename = if (from.extension.isEmpty()) name else "$name.${from.extension}"
        val key = "$accountId/$entityPath/$entityId/$filename"
        val copy = File(config.dataFile("pictures")).resolve(key)
        copy.parentFile.mkdirs()
        from.copyTo(copy, overwrite = true)
        val row = PictureEntity(key, accountId.toString(), entityId.toString(), entityPath, filename, now(), copy.path)
        val result = database.write {
            pictures.upsert(row)
            database.recordChange("picture", key, UPSERT, PictureDTO.serializer(), row.toDto())
        }
        if (result is SaveResult.ServerError) error(result.message)
        return row.toPicture()
    }

    /** The pictures of the entity, loaded again after every change to the pictures. */
    fun observePictures(entityId: Uuid): Flow<List<Picture>> =
        database.observe("picture") { pictures.forEntity(entityId.toString()).map { it.toPicture() } }

    suspend fun getPicture(vehicleId: VehicleId): Picture? = pictures.forEntity(vehicleId.toString()).firstOrNull()?.toPicture()

    /** The picture's file on this device. */
    suspend fun fetchPath(accountId: AccountId, picture: Picture): Path {
        val file = picture.localFile ?: pictures.get(picture.path)?.local_path?.let(::File)
        if (file == null || !file.exists()) throw FileNotFoundException(picture.path)
        return Path(file.path)
    }

    /** A user's signature picture. */
    suspend fun upload(accountId: AccountId, pictureId: UserId, filePath: Path) {
        store(accountId, "user", pictureId.value, "signature", filePath)
    }

    /** A fingerprint or receipt picture attached to a ticket. */
    suspend fun upload(accountId: AccountId, userId: UserId, ticketId: TicketId, path: Path) {
        store(accountId, "ticket", ticketId.value, File(path.toString()).nameWithoutExtension, path)
    }

    suspend fun uploadPicture(accountId: AccountId, userId: UserId, vehicleId: VehicleId, path: Path) {
        store(accountId, "vehicle", vehicleId.value, "vehicle", path)
    }

    /** The front or back of a customer's license. */
    suspend fun savePath(accountId: AccountId, userId: UserId, customerId: CustomerId, label: LicensePictureLabel, path: Path) {
        store(accountId, "customer", customerId.value, label.name, path)
    }

    /** A file attached to a package. */
    suspend fun store(ownerId: AccountId, accountId: UserId, targetId: Uuid, name: String, sidecarCache: Path) {
        store(ownerId, "package", targetId, name, sidecarCache)
    }

    /** The customer's signature on a ticket; throws when it could not be stored. */
    suspend fun save(accountId: AccountId, deviceId: UserId, orderId: Uuid, path: Path) {
        store(accountId, "ticket", orderId, "signature", path)
    }
}

internal fun PictureEntity.toPicture() = Picture(
    path = key,
    accountId = AccountId(account_id.toUuid()),
    entityId = entity_id.toUuid(),
    entityPath = entity_path,
    filename = filename,
    modifiedAt = modified_at.toInstant(),
    localFile = local_path?.let(::File)?.takeIf { it.exists() },
)

private fun PictureEntity.toDto() =
    PictureDTO(AccountId(account_id.toUuid()), key, entity_id.toUuid(), entity_path, filename, modified_at.toInstant())

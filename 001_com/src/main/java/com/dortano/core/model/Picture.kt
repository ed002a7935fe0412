package com.dortano.core.model

import java.io.File
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A picture of an entity (a ticket, item, customer's license, vehicle, user's signature), stored
 * under [path] in the account's photo storage; [localFile] is a copy on this device.
 */
@Serializable
data class Picture(
    val path: String,
    val accountId: AccountId,
    val entityId: Uuid,
    val entityPath: String,
    val filename: String,
    val modifiedAt: Instant,
    @Transient val localFile: File? = null,
) {
    /** The picture's name without its extension, such as the side of a license it shows. */
    val label: String get() = filename.substringBeforeLast('.')

    /** Changes whenever the picture at [path] is replaced, so caches keyed with it miss. */
    fun versionTag(): String = modifiedAt.toEpochMilliseconds().toString()
}

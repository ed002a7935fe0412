package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.LocationEntity
import com.dortano.core.data.local.UserEntity
import com.dortano.core.data.local.UserRoleEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import java.io.File
import kotlin.io.path.createTempDirectory

/** A real account database on a temporary file, with one account's worth of rows to start from. */
class LocalDatabaseFixture : AutoCloseable {
    val folder: File = createTempDirectory("data-test").toFile()
    val database = AccountDatabase.open(File(folder, "account.db").path)
    val accountId = AccountId()

    suspend fun user(name: String, vararg roleIds: String): UserId {
        val id = UserId()
        database.users().upsert(UserEntity(id.toString(), accountId.toString(), "$name@example.com", name, null, 0))
        database.users().upsertRoles(roleIds.map { UserRoleEntity(id.toString(), it, null) })
        return id
    }

    suspend fun location(name: String): String {
        val id = kotlin.uuid.Uuid.random().toString()
        database.locations().upsert(
            LocationEntity(id, accountId.toString(), name, null, null, null, null, null, null, null, null, null, 0, null)
        )
        return id
    }

    override fun close() {
        database.close()
        folder.deleteRecursively()
    }
}

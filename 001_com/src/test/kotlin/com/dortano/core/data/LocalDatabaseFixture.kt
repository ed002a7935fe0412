package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.LocationEntity
import com.dortano.core.data.local.UserEntity
import com.dortano.core.data.local.UserRoleEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/** A real account database on a temporary file, with one account's worth of rows to start from. */
class LocalDatabaseFixture : AutoCloseable {
    val folder: File = createTempDirectory("data-test").toFile()
    val database = AccountDatabase.open(File(folder, "account.db").path)
    val accountId = AccountId()
    private val running = mutableListOf<Job>()

    /** [viewModel], whose scope is cancelled and waited for before the database closes. */
    fun <T : ViewModel> cleared(viewModel: T): T = viewModel.also { running += it.viewModelScope.coroutineContext.job }

    /** A scope for repositories and devices, cancelled and waited for before the database closes. */
    fun scope(scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)): CoroutineScope =
        scope.also { running += it.coroutineContext.job }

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
        runBlocking { running.forEach { it.cancelAndJoin() } }
        database.close()
        folder.deleteRecursively()
    }
}

/*
 * Reads users and roles from the local AccountDatabase as flows and writes user changes locally
 * along with change records. Profile flows combine a user's row with their role rows and turn the
 * role ids into UserRole values and the union of their permissions. The permission helpers at the
 * end all come down to observe, which maps a profile to a single Boolean. createUser first calls
 * the backend "create-user" function for the new id and only then writes locally, while updateUser
 * edits an existing row. Both run writeUser inside database.write, which replaces the roles and
 * records one "user" and one "user_role" change.
 */
package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.UserEntity
import com.dortano.core.data.local.UserRoleEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.Permission
import com.dortano.core.model.Picture
import com.dortano.core.model.Profile
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.network.model.CreateUserRequest
import com.dortano.core.network.model.CreateUserResponse
import com.dortano.core.network.model.UserDTO
import com.dortano.core.network.model.UserRoleDTO
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** A user of the account with their roles, as the user editor shows them. */
data class User(
    val id: UserId,
    val accountId: AccountId,
    val email: String,
    val name: String,
    val weighmasterLicense: String?,
    val roles: Set<UserRole>,
    val signature: Picture?,
) {
    /**
     * Any role granting EDIT_USERS is enough; a user with no roles gets false.
     */
    val canManageUsers: Boolean get() = roles.any { Permission.EDIT_USERS in it.permissions }
}

/**
 * The account's users, their roles and what the roles allow. A sign-in account for a new user can
 * only be made by the backend (the create-user function); everything else is written locally.
 */
@Inject
class AccessChecker(
    private val database: AccountDatabase,
    private val client: SupabaseClient,
) {
    /**
     * The users DAO is fetched once and shared by every method.
     */
    private val users = database.users()

    /** The user's profile; emits again when the user or their roles change. */
    fun getProfile(userId: UserId): Flow<Profile?> =
        combine(users.observe(userId.toString()), users.observeRoles(userId.toString())) { user, roles ->
            user?.let { Profile(UserId(Uuid.parse(it.id)), it.name, permissionsOf(roles)) }
        }.distinctUntilChanged()

    /**
     * Nulls are dropped, so nothing is emitted while the user row is missing.
     */
    fun profileFlow(userId: UserId): Flow<Profile> = getProfile(userId).filterNotNull()

    /**
     * Takes the first emission, the state at the moment of collection; null when there is no row.
     */
    suspend fun profile(userId: UserId): Profile? = getProfile(userId).first()

    suspend fun loadProfile(userId: UserId): Profile? = profile(userId)

    /** Whether [userId] may create ticket items; null until the user is known. */
    fun observeAccess(userId: Uuid): Flow<Boolean?> =
        getProfile(UserId(userId)).map { it?.hasPermission(Permission.CREATE_ITEM) }

    /** The profiles of everyone in [userId]'s account. */
    fun usersFor(userId: Uuid): Flow<List<Profile>> =
        combine(users.observeColleagues(userId.toString()), users.observeAllRoles()) { colleagues, roles ->
            val rolesByUser = roles.groupBy({ it.user_id }, { it.role_id })
            colleagues.map {
                // A colleague without role rows gets an empty list, hence no permissions and no
                // roles; role ids that UserRole.fromRoleId does not know are skipped.
                val roleIds = rolesByUser[it.id].orEmpty()
                Profile(UserId(Uuid.parse(it.id)), it.name, permissionsOf(roleIds), it.email, roleIds.mapNotNull(UserRole::fromRoleId).toSet())
            }
        }

    suspend fun getUser(userId: UserId?): User? {
        // Returns null both for a null id and for an id with no stored row.
        val user = userId?.let { users.get(it.toString()) } ?: return null
        return User(
            id = userId,
            accountId = AccountId(Uuid.parse(user.account_id)),
            email = user.email,
            name = user.name,
            weighmasterLicense = user.weighmaster_license,
            roles = users.roles(userId.toString()).mapNotNull(UserRole::fromRoleId).toSet(),
            signature = database.pictures().forEntity(userId.toString()).firstOrNull { it.entity_path == "user" }?.toPicture(),
        )
    }

    suspend fun createUser(
        accountId: AccountId,
        email: String,
        password: String,
        name: String,
        weighmasterLicense: String?,
        enrollPictureId: UserId,
        newRoles: Set<UserRole>,
    ): SaveResult<UserId> {
        // The backend is called before anything local; on RestException or HttpRequestException
        // the method returns at once and writes nothing.
        val created = try {
            val response = client.functions.invoke("create-user", CreateUserRequest(email, password, name))
            payloadJson.decodeFromString(CreateUserResponse.serializer(), response.bodyAsText())
        } catch (e: RestException) {
            return SaveResult.ServerError(e.error)
        } catch (e: HttpRequestException) {
            return SaveResult.NetworkError
        }
        // The local row is keyed by the id the backend returned in its response.
        val userId = UserId(Uuid.parse(created.userId))
        return database.write {
            writeUser(UserEntity(userId.toString(), accountId.toString(), email, name, weighmasterLicense, now()), newRoles)
            userId
        }
    }

    suspend fun updateUser(
        userId: UserId,
        name: String,
        weighmasterLicense: String?,
        enrollPictureId: UserId,
        newRoles: Set<UserRole>,
    ): SaveResult<Unit> = database.write {
        val user = checkNotNull(users.get(userId.toString())) { "No user $userId" }
        // The stored row is copied, so id, account and email stay as they were; only name, license
        // and modified_at change.
        writeUser(user.copy(name = name, weighmaster_license = weighmasterLicense, modified_at = now()), newRoles)
    }

    /** Stores [user] with exactly [roles] (others are soft-deleted) and records both changes. */
    private suspend fun writeUser(user: UserEntity, roles: Set<UserRole>) {
        // Roles are replaced, not diffed: every current role row is deleted at one timestamp, then
        // each role in the set is upserted with a null third field; an empty set leaves no active
        // roles.
        users.upsert(user)
        val time = now()
        users.deleteRoles(user.id, time)
        users.upsertRoles(roles.map { UserRoleEntity(user.id, it.roleId, null) })
        val userId = UserId(Uuid.parse(user.id))
        // The user table has no user_role column: the row goes with its own columns, the roles as their rows below.
        val row = payloadJson.encodeToJsonElement(
            UserDTO.serializer(),
            UserDTO(userId, AccountId(Uuid.parse(user.account_id)), user.email, user.name, user.weighmaster_license, time.toInstant(), emptyList()),
        ).jsonObject
        // The user change is an upsert of the DTO's JSON with its user_role entry removed.
        database.recordChange("user", user.id, UPSERT, JsonObject.serializer(), JsonObject(row - "user_role"))
        // The whole new role list goes as one "replace" change keyed by the user id; an empty set
        // sends an empty list.
        database.recordChange(
            "user_role", user.id, "replace", ListSerializer(UserRoleDTO.serializer()),
            roles.map { UserRoleDTO(userId, it.roleId, null) },
        )
    }

    /**
     * Unknown role ids are skipped, and a permission shared by several roles appears once in the
     * set.
     */
    private fun permissionsOf(roleIds: List<String>): Set<Permission> =
        roleIds.mapNotNull(UserRole::fromRoleId).flatMapTo(mutableSetOf()) { it.permissions }
}

/** Whether [userId]'s roles grant [permission]; emits again when they change. */
fun AccessChecker.observe(userId: UserId, permission: Permission): Flow<Boolean> =
    getProfile(userId).map { it?.hasPermission(permission) == true }.distinctUntilChanged()

/**
 * check, watch and permissionFlow return observe's flow unchanged; a missing user counts as
 * lacking the permission.
 */
fun AccessChecker.check(userId: UserId, permission: Permission): Flow<Boolean> = observe(userId, permission)

fun AccessChecker.watch(userId: UserId, permission: Permission): Flow<Boolean> = observe(userId, permission)

fun AccessChecker.permissionFlow(userId: UserId, permission: Permission): Flow<Boolean> = observe(userId, permission)

/** The permission checks of [AccessChecker] for callers holding it as a plain value. */
object PermissionChecks {
    // Both functions delegate to the AccessChecker.observe extension and return the same flow.
    fun observe(checker: AccessChecker, userId: UserId, permission: Permission): Flow<Boolean> =
        checker.observe(userId, permission)

    fun check(checker: AccessChecker, userId: UserId, permission: Permission): Flow<Boolean> =
        checker.observe(userId, permission)
}

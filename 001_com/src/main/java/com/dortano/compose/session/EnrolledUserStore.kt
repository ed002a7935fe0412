package com.dortano.compose.session

import kotlinx.coroutines.flow.Flow

/** The users enrolled on this device; [FileEnrolledUserStore] keeps them in enrolled_users.json. */
interface EnrolledUserStore {
    val all: List<EnrolledUser>

    fun observe(): Flow<List<EnrolledUser>>

    fun findByNfcCardUid(nfcCardUid: String): EnrolledUser?

    /** The user whose PIN is [pin], or null; a PIN of another length than [length] matches nobody. */
    suspend fun findUserByPin(pin: String, length: Int): EnrolledUser?

    fun findBySupabaseUserId(userId: String): EnrolledUser?

    fun upsert(user: EnrolledUser)

    fun removeBySupabaseUserId(userId: String)
}

/** Where a finished enrollment hands its user. */
fun interface EnrolledUserRepository {
    fun save(user: EnrolledUser)
}

package com.dortano.compose.session

import co.touchlab.kermit.Logger
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class FileEnrolledUserStore internal constructor(
    private val file: File,
) : EnrolledUserStore {

    private val logger = Logger.withTag("FileEnrolledUserStore")

    // Ignore unknown keys so files carrying extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(EnrolledUser.serializer())

    /**
     * Loaded once at construction; later reads come from memory, so edits made to the file
     * elsewhere go unseen.
     */
    private val mutableUsers = MutableStateFlow(readFromDisk())
    val users: StateFlow<List<EnrolledUser>> = mutableUsers.asStateFlow()

    override val all: List<EnrolledUser> get() = mutableUsers.value

    override fun observe(): Flow<List<EnrolledUser>> = users

    override fun findByNfcCardUid(nfcCardUid: String): EnrolledUser? =
        all.find { it.nfcCardUid == nfcCardUid }

    // Returns null when the PIN does not have the expected length.
    override suspend fun findUserByPin(pin: String, length: Int): EnrolledUser? {
        // A PIN of the wrong length is rejected before any matching.
        if (pin.length != length) {
            return null
        }
        return findUserByPinInBackground(all, pin)
    }

    /**
     * Compared as text, so userId must equal supabaseUserId's toString form exactly.
     */
    override fun findBySupabaseUserId(userId: String): EnrolledUser? =
        all.find { it.supabaseUserId.toString() == userId }

    override fun upsert(user: EnrolledUser) {
        val updated = all.toMutableList()
        // supabaseUserId is the identity: a match is replaced in place, keeping list order;
        // otherwise the user is appended.
        val idx = updated.indexOfFirst { it.supabaseUserId == user.supabaseUserId }
        if (idx >= 0) updated[idx] = user else updated.add(user)
        writeToDisk(updated)
    }

    override fun removeBySupabaseUserId(userId: String) {
        // Removing an unknown id still rewrites the file with the same list.
        val updated = all.filter { it.supabaseUserId.toString() != userId }
        writeToDisk(updated)
    }

    private fun readFromDisk(): List<EnrolledUser> {
        if (!file.exists()) return emptyList()
        return try {
            json.decodeFromString(serializer, file.readText(Charsets.UTF_8))
        } catch (e: Throwable) {
            logger.w(e) { "Failed to read enrolled users from ${file.path}" }
            // Keep the unreadable contents aside so a later write does not destroy them.
            try {
                file.copyTo(File(file.parentFile, "${file.name}.unreadable-${System.currentTimeMillis()}"))
            } catch (copyError: Throwable) {
                logger.w(copyError) { "Failed to keep a copy of ${file.path}" }
            }
            emptyList()
        }
    }

    private fun writeToDisk(users: List<EnrolledUser>) {
        // Creates missing parent directories so the first write can succeed.
        file.parentFile?.mkdirs()
        val text = json.encodeToString(serializer, users)
        // Write to a temp file and rename it over the target; if the rename fails, write the
        // target directly and remove the temp file.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(text, Charsets.UTF_8)
        if (!temp.renameTo(file)) {
            file.writeText(text, Charsets.UTF_8)
            temp.delete()
        }
        // Published only after the file write; if writing throws, memory keeps the previous list.
        mutableUsers.value = users
    }
}

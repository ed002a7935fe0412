/*
 * Reads and writes a location's quick words in the local database. Both public observe methods
 * pass only the location id to one query and map each row to a QuickWord. save upserts every word
 * with one shared time stamp and records one change per word. delete removes the row and records a
 * DELETE that carries the id.
 */
package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.QuickWordEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWord
import com.dortano.core.model.QuickWordId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.network.model.QuickWordDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A location's quick words, in the order of their rank keys. */
@Inject
class QuickWordRepository(private val database: AccountDatabase) {
    private val quickWords = database.quickWords()

    /**
     * Only the location id is used for the query.
     */
    fun observe(accountId: AccountId, locationId: LocationId): Flow<List<QuickWord>> = observeQuickWords(locationId.value)

    fun observeQuickWords(userId: UserId, locationId: Uuid): Flow<List<QuickWord>> = observeQuickWords(locationId)

    private fun observeQuickWords(locationId: Uuid): Flow<List<QuickWord>> =
        quickWords.observe(locationId.toString()).map { rows ->
            rows.map {
                // The rank, text and both colours are copied from the row as they are stored.
                QuickWord(
                    QuickWordId(Uuid.parse(it.id)), LocationId(Uuid.parse(it.location_id)), it.rank, it.value,
                    it.text_color, it.background_color,
                )
            }
        }

    /** Stores every word in one write (new or changed). */
    suspend fun save(words: List<QuickWordDTO>, userId: UserId): SaveResult<Unit> = database.write {
        // Every word in the batch gets the same modification time.
        val time = now()
        quickWords.upsert(
            words.map {
                QuickWordEntity(
                    it.id.toString(), it.accountId.toString(), it.locationId.toString(), it.rank, it.value,
                    it.textColor, it.backgroundColor, time,
                )
            }
        )
        // Each word is recorded separately, and its DTO is given the same stamp that was stored.
        words.forEach {
            database.recordChange("quick_word", it.id, UPSERT, QuickWordDTO.serializer(), it.copy(modifiedAt = time.toInstant()))
        }
    }

    suspend fun delete(id: QuickWordId, userId: UserId): SaveResult<Unit> = database.write {
        // This removes the row outright, unlike the soft deletes used elsewhere. The recorded
        // payload is just the id.
        quickWords.delete(id.toString())
        database.recordChange("quick_word", id, DELETE, QuickWordId.serializer(), id)
    }
}

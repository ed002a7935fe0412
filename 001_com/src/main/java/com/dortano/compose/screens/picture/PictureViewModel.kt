/*
 * Resolves a Picture to its file Path by passing it, with the injected account id, to the
 * repository.
 */
package com.dortano.compose.screens.picture

import androidx.lifecycle.ViewModel

import com.dortano.core.data.PictureRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Picture
import dev.zacsweers.metro.Inject

import kotlinx.io.files.Path

@Inject
class PictureViewModel constructor(
    private val repository: PictureRepository,
    private val accountId: AccountId
) : ViewModel() {

    /**
     * Suspends until the repository answers, so callers must run it in a coroutine.
     */
    suspend fun loadPicture(picture: Picture): Path =
        repository.fetchPath(accountId, picture)
}

/*
 * Fetches an account and turns each ApiResult outcome into the account or null. A not-found or
 * failed fetch is first reported to the MessageSink, so callers only need a null check and never
 * show the error themselves.
 */
package com.dortano.compose.util

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.accountNotFound
import com.dortano.core.data.AccountRepository
import com.dortano.core.model.Account
import com.dortano.core.model.ApiResult
import kotlin.uuid.Uuid

suspend fun loadAccount(
    repository: AccountRepository,
    uuid: Uuid,
    errors: MessageSink
): Account? {
    return when (val result = repository.fetchAccount(uuid)) {
        is ApiResult.Success -> result.value
        is ApiResult.NotFound -> {
            errors.show(
                resourceMessage(
                    Res.string.accountNotFound,
                ),
            )
            null
        }
        is ApiResult.Failure -> {
            errors.show(errorMessage(result.error))
            null
        }
    }
}

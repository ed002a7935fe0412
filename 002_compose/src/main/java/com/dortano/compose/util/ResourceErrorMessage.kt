/*
 * Wraps a string resource and an optional causing exception as an ErrorMessage.
 */
package com.dortano.compose.util

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import com.dortano.core.model.ErrorMessage

public data class ResourceErrorMessage(
    val res: StringResource,
    override val exception: Exception? = null
) : ErrorMessage {
    /**
     * This suspending lookup works outside composition, unlike the composable getMessage.
     */
    override suspend fun resolve(): String = getString(resource = this.res)
}

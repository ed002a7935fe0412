/*
 * Turns an ErrorMessage into display text in composition: resource messages load their string,
 * others use toString.
 */
package com.dortano.compose.util

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import com.dortano.core.model.ErrorMessage

@Composable
public fun ErrorMessage.getMessage(): String {
    return if (this is ResourceErrorMessage) {
        stringResource(this.res)
    } else {
        toString()
    }
}

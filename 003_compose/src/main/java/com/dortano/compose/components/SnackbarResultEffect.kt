/*
 * Runs the callbacks for a finished snackbar: onDismissed fires for every result, then the
 * message's action runs only on ActionPerformed.
 */
package com.dortano.compose.components

import androidx.compose.material3.SnackbarResult
import com.dortano.core.navigation.shared.PackageItem

internal fun SnackbarResultEffect(
    onDismissed: (PackageItem) -> Unit,
    localMessage: PackageItem,
    result: SnackbarResult,
    actionPerformed: ((PackageItem) -> Unit)?
) {
    onDismissed(localMessage)

    if (result == SnackbarResult.ActionPerformed) {
        actionPerformed?.invoke(localMessage)
    }
}

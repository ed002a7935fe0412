/*
 * Supplies the text slots of a movement dialog as fixed composable lambdas. Title and cancel are
 * RowScope extensions, while message and confirm take no receiver, so each fits a different slot
 * type.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.confirm
import com.dortano.compose.generated.resources.movement
import com.dortano.compose.generated.resources.movement_message
import org.jetbrains.compose.resources.stringResource

internal object MovementDialogLambdas {

    val titleText: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.movement))
    }

    /**
     * Hard-coded, so this label stays in English while the other three follow the localized
     * resources.
     */
    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val messageText: @Composable () -> Unit = {
        Text(stringResource(Res.string.movement_message))
    }

    val confirmText: @Composable () -> Unit = {
        Text(stringResource(Res.string.confirm))
    }
}

/*
 * Groups four composable lambdas for a user settings screen, each typed with a RowScope parameter
 * so it can be passed where a row-scoped slot is expected. They share no state and need no call
 * order. Each is a fixed property of the object, and it must be invoked from inside composition
 * because stringResource is composable.
 */
package com.dortano.compose.screens.usersettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.user_settings_label_one
import com.dortano.compose.generated.resources.user_settings_label_two
import com.dortano.compose.generated.resources.user_settings_subtitle
import com.dortano.compose.generated.resources.user_settings_title

object UserSettingsComposables {
    /**
     * The RowScope argument is never read. Each lambda here only renders one string, looked up again for
     * the current locale on every composition.
     */
    val userSettingsTitle: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_title))
    }

    val userSettingsSubtitle: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_subtitle))
    }

    /**
     * Label one and label two differ only in their resource key, so swapping the keys swaps the
     * rendered text.
     */
    val userSettingsLabelOne: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_label_one))
    }

    val userSettingsLabelTwo: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_label_two))
    }
}

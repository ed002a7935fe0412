package com.dortano.compose.screens.usersettings

import androidx.compose.foundation.layout.aP
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.user_settings_label_one
import com.dortano.compose.generated.resources.user_settings_label_two
import com.dortano.compose.generated.resources.user_settings_subtitle
import com.dortano.compose.generated.resources.user_settings_title
import org.jetbrains.compose.resources.stringResource

object UserSettingsComposables {
    /**
     * The aP argument is never read. Each lambda here only renders one string, looked up again for
     * the current locale on every composition.
     */
    val userSettingsTitle: @Composable (aP) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_title))
    }

    val userSettingsSubtitle: @Composable (aP) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_subtitle))
    }

    val userSettingsLabelOne: @Composable (aP) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_label_one))
    }

    val userSettingsLabelTwo: @Composable (aP) -> Unit = {
        Text(text = stringResource(Res.string.user_settings_label_two))
    }
}

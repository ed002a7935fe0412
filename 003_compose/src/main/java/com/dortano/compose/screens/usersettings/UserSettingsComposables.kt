package com.dortano.compose.screens.usersettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.core.resources.generated.ActionStrings
import com.dortano.core.resources.generated.ButtonLabels
import com.dortano.core.resources.generated.Res
import com.dortano.core.resources.generated.StringResources
import org.jetbrains.compose.resources.stringResource

object UserSettingsComposables {
    /**
     * The RowScope argument is never read. Each lambda here only renders one string, looked up again for
     * the current locale on every composition.
     */
    val userSettingsTitle: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(ActionStrings.userSettingsTitle(Res.ResourceIds)))
    }

    val userSettingsSubtitle: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(StringResources.userSettingsSubtitle(Res.ResourceIds)))
    }

    val userSettingsLabelOne: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(StringResources.userSettingsLabelOne(Res.ResourceIds)))
    }

    /**
     * Unlike the other labels here, this text comes from ButtonLabels, so renaming or moving this
     * resource has to happen in that generated holder.
     */
    val userSettingsLabelTwo: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(ButtonLabels.userSettingsLabelTwo(Res.ResourceIds)))
    }
}

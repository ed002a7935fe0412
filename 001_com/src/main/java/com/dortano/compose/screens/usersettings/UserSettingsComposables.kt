package com.dortano.compose.screens.usersettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.CommonStrings
import com.dortano.compose.generated.resources.ErrorStrings2
import com.dortano.compose.generated.resources.FormStrings
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.StringResources
import org.jetbrains.compose.resources.stringResource

// Row-scoped text labels used by the user settings screen
object UserSettingsComposables {
    /**
     * Each label is one lambda instance held by the object, so callers share it.
     */
    val commonLabelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(CommonStrings.label(Res.ResourceKeys)))
    }

    val titleText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.title(Res.ResourceKeys)))
    }

    val formCaptionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(FormStrings.caption(Res.ResourceKeys)))
    }

    /**
     * The string is looked up by stringResource on each composition rather than stored here.
     */
    val errorLabelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ErrorStrings2.label(Res.ResourceKeys)))
    }
}

/*
 * Holds reusable composable lambdas that each render one localized user settings string as a Text
 * inside a row. Because they are stored values in an object, callers get the same lambda instance
 * every time and can pass it into row-scoped content parameters.
 */
package com.dortano.compose.screens.usersettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.user_settings_caption
import com.dortano.compose.generated.resources.user_settings_error_label
import com.dortano.compose.generated.resources.user_settings_label
import com.dortano.compose.generated.resources.user_settings_title_text
import org.jetbrains.compose.resources.stringResource

// Row-scoped text labels used by the user settings screen
object UserSettingsComposables {
    /**
     * The string is looked up through stringResource during composition, so it follows the current
     * resource configuration.
     */
    val commonLabelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.user_settings_label))
    }

    val titleText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.user_settings_title_text))
    }

    val formCaptionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.user_settings_caption))
    }

    /**
     * Shows only the fixed label, because no error detail is passed in.
     */
    val errorLabelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.user_settings_error_label))
    }
}

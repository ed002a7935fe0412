package com.dortano.compose.screens.quickwordsettings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.primaryActionDescription
import com.dortano.compose.generated.resources.primaryActionIcon
import com.dortano.compose.generated.resources.quickWordSettingsTitle
import com.dortano.compose.generated.resources.secondaryActionDescription
import com.dortano.compose.generated.resources.secondaryActionIcon
import com.dortano.compose.generated.resources.settingsLabel
import org.jetbrains.compose.resources.stringResource

/**
 * Composable lambdas created once and shared by the quick word settings screen.
 */
object QuickWordSettingsSingletons {
    
    /** Title text content */
    val titleLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.quickWordSettingsTitle))
    }
    
    /** First icon with its content description */
    val iconLambda: @Composable () -> Unit = {
        IconComponent(
            Res.drawable.primaryActionIcon,
            contentDescription = stringResource(Res.string.primaryActionDescription)
        )
    }
    
    /** Second icon with its content description */
    val secondIconLambda: @Composable () -> Unit = {
        IconComponent(
            Res.drawable.secondaryActionIcon,
            contentDescription = stringResource(Res.string.secondaryActionDescription)
        )
    }
    
    /** Label text content */
    val subtitleLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.settingsLabel))
    }
}

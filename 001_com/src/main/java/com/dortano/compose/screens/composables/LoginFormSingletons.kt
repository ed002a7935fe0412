package com.dortano.compose.screens.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import com.dortano.compose.actions.IconResources
import com.dortano.compose.actions.Res
import com.dortano.compose.components.IconComponent
import com.dortano.compose.actions.ErrorStrings
import com.dortano.compose.actions.StringResources2
import com.dortano.compose.actions.StringResources3

/**
 * Each slot lambda is a val on this object, so it is created once and every caller passes the same
 * instance rather than a new lambda on each composition.
 */
object LoginFormSingletons {
    val fieldLabelLambda: @Composable (TextFieldLabelScope.() -> Unit) = {
        fieldLabelContent()
    }

    val iconLambda: @Composable (() -> Unit) = {
        iconContent()
    }

    val firstRowLabelLambda: @Composable (RowScope.() -> Unit) = {
        firstRowLabelContent()
    }

    val secondRowLabelLambda: @Composable (RowScope.() -> Unit) = {
        secondRowLabelContent()
    }

    /**
     * Declared on TextFieldLabelScope only so it can be called inside the label lambda's receiver;
     * the scope itself is not used. The RowScope functions below follow the same pattern.
     */
    @Composable
    private fun TextFieldLabelScope.fieldLabelContent() {
        Text(text = stringResource(ErrorStrings.fieldLabel(Res.ResourceKeys)))
    }

    @Composable
    private fun iconContent() {
        val icon = IconResources.formIcon(Res.AppIcons)
        val contentDescription = stringResource(StringResources2.iconDescription(Res.ResourceKeys))
        IconComponent(icon, contentDescription)
    }

    @Composable
    private fun RowScope.firstRowLabelContent() {
        Text(text = stringResource(StringResources2.firstRowLabel(Res.ResourceKeys)))
    }

    @Composable
    private fun RowScope.secondRowLabelContent() {
        Text(text = stringResource(StringResources3.secondRowLabel(Res.ResourceKeys)))
    }
}

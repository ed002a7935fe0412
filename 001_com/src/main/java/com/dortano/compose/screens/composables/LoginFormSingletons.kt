/*
 * Supplies login-form slot content as lambdas stored once on a singleton object, so each caller
 * gets the same lambda instance. Each lambda only forwards to a private composable that reads a
 * string or drawable from the generated resources and renders it.
 */
package com.dortano.compose.screens.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.login_form_field_label
import com.dortano.compose.generated.resources.login_form_first_row_label
import com.dortano.compose.generated.resources.login_form_form_icon
import com.dortano.compose.generated.resources.login_form_icon_description
import com.dortano.compose.generated.resources.login_form_second_row_label
import com.dortano.compose.components.IconComponent

object LoginFormSingletons {
    /**
     * The receiver is TextFieldLabelScope, so this fits a text field's label slot and can call the
     * extension fieldLabelContent directly.
     */
    val fieldLabelLambda: @Composable (TextFieldLabelScope.() -> Unit) = {
        fieldLabelContent()
    }

    val iconLambda: @Composable (() -> Unit) = {
        iconContent()
    }

    /**
     * The RowScope receiver lets this lambda fill a row-content slot; secondRowLabelLambda below
     * follows the same shape.
     */
    val firstRowLabelLambda: @Composable (RowScope.() -> Unit) = {
        firstRowLabelContent()
    }

    val secondRowLabelLambda: @Composable (RowScope.() -> Unit) = {
        secondRowLabelContent()
    }

    @Composable
    private fun TextFieldLabelScope.fieldLabelContent() {
        Text(text = stringResource(Res.string.login_form_field_label))
    }

    @Composable
    private fun iconContent() {
        val icon = Res.drawable.login_form_form_icon
        // The localized description is passed with the drawable so the icon has accessible text.
        val contentDescription = stringResource(Res.string.login_form_icon_description)
        IconComponent(icon, contentDescription)
    }

    @Composable
    private fun RowScope.firstRowLabelContent() {
        Text(text = stringResource(Res.string.login_form_first_row_label))
    }

    @Composable
    private fun RowScope.secondRowLabelContent() {
        Text(text = stringResource(Res.string.login_form_second_row_label))
    }
}

package com.dortano.compose.screens.pricevariables

import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.label_design_detail_error
import com.dortano.compose.generated.resources.label_taken
import com.dortano.compose.generated.resources.name
import com.dortano.compose.generated.resources.price_variable_edit_title
import org.jetbrains.compose.resources.stringResource

// The slot lambdas of the price variable edit dialog.
internal object PriceVariableEditDialogComposables {
    // The dialog's title.
    val titleText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.price_variable_edit_title),
        )
    }

    // The label of the name text field.
    val fieldLabelText: @Composable TextFieldLabelScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.name),
        )
    }

    // A text field label.
    val supportingText: @Composable TextFieldLabelScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.label_design_detail_error),
        )
    }

    // A text field label.
    val helperText: @Composable TextFieldLabelScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.label_taken),
        )
    }
}

/*
 * Holds composable lambdas for two input dialogs, one for whole numbers and one for decimals, each
 * with a title, a body text and a single-line outlined field. The field lambdas take the current
 * TextFieldValue, a change callback and a confirm callback, so the caller owns the text state and
 * decides what confirming does. As properties of an object, each lambda is built once and then
 * reused.
 */
package com.dortano.compose.screens.scalesettings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.decimalDialogText
import com.dortano.compose.generated.resources.decimalDialogTitle
import com.dortano.compose.generated.resources.numberDialogText
import com.dortano.compose.generated.resources.numberDialogTitle
import org.jetbrains.compose.resources.stringResource

object ComposableSingletons {
    /**
     * The title is looked up from resources during composition, so it follows the current locale.
     */
    val textLambdaOne: @Composable () -> Unit = { Text(text = stringResource(Res.string.numberDialogTitle)) }

    val textLambdaTwo: @Composable () -> Unit = { Text(text = stringResource(Res.string.numberDialogText)) }

    /**
     * Whole-number field: it shows the number keyboard, fills the dialog width and passes every
     * edit straight to onChange without filtering, so the caller has to check the input.
     */
    val numberFieldLambda: @Composable (
        TextFieldValue,
        (TextFieldValue) -> Unit,
        () -> Unit
    ) -> Unit = { value, onChange, onOk ->
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            // Any IME action confirms the entered value
            keyboardActions = KeyboardActions(onAny = { onOk() }),
            singleLine = true
        )
    }

    val textLambdaThree: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.decimalDialogTitle))
    }

    val textLambdaFour: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.decimalDialogText))
    }

    /**
     * Works like numberFieldLambda except that it uses the Decimal keyboard, which offers a
     * decimal separator, so the two should be changed together.
     */
    val decimalFieldLambda: @Composable (
        TextFieldValue,
        (TextFieldValue) -> Unit,
        () -> Unit
    ) -> Unit = { value, onChange, onOk ->
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            // Any IME action confirms the entered value
            keyboardActions = KeyboardActions(onAny = { onOk() }),
            singleLine = true
        )
    }
}

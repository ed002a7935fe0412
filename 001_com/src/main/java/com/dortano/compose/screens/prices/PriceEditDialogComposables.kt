package com.dortano.compose.screens.prices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.ErrorStrings
import com.dortano.compose.generated.resources.FormStrings
import com.dortano.compose.generated.resources.IconResources
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.StringResources
import com.dortano.compose.generated.resources.StringResources2
import com.dortano.compose.generated.resources.StringResources3
import com.dortano.compose.components.IconComponent
import org.jetbrains.compose.resources.stringResource

/**
 * Each val is built once, so the dialog gets the same lambda instances on every recomposition.
 */
object PriceEditDialogComposables {
    val titleLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(ErrorStrings.editTitle(Res.string))
        )
    }

    val rowScopeLambda: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(StringResources.unitRow(Res.string)))
    }

    val unitLambda: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.unitIcon(Res.drawable),
            contentDescription = stringResource(StringResources3.unitDescription(Res.string))
        )
    }

    /**
     * The TextFieldLabelScope receiver matches the label slot type of material3 text fields.
     */
    val labelLambda: @Composable (TextFieldLabelScope.() -> Unit) = {
        Text(stringResource(StringResources2.label(Res.string)))
    }

    /**
     * Shares the IconResources.icon drawable with the search bar's clear icon, so changing that
     * drawable changes both.
     */
    val supportingLambda: @Composable (() -> Unit) = {
        IconComponent(
            icon = IconResources.icon(Res.drawable),
            contentDescription = stringResource(FormStrings.supporting(Res.string))
        )
    }

    val trailingIconLambda: @Composable (() -> Unit) = {
        IconComponent(
            icon = IconResources.trailingIcon(Res.drawable),
            contentDescription = stringResource(StringResources3.trailing(Res.string))
        )
    }

    val errorLambda: @Composable (() -> Unit) = {
        Text(stringResource(StringResources3.error(Res.string)))
    }

    /**
     * Emits no UI. It gives a slot that needs a composable an empty body.
     */
    val emptyLambda: @Composable (() -> Unit) = {
        // Empty implementation
    }
}

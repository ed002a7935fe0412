/*
 * Gathers slot contents for the price edit dialog as composable lambdas held in one object: text
 * for the title, a row, the field label and the error, icons for the unit, supporting and trailing
 * positions, and one empty slot. Strings and icon descriptions come from stringResource on each
 * composition. Because the lambdas are object properties, every caller gets the same instance.
 */
package com.dortano.compose.screens.prices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.price_clear_icon
import com.dortano.compose.generated.resources.price_edit_edit_title
import com.dortano.compose.generated.resources.price_edit_error
import com.dortano.compose.generated.resources.price_edit_label
import com.dortano.compose.generated.resources.price_edit_supporting
import com.dortano.compose.generated.resources.price_edit_trailing
import com.dortano.compose.generated.resources.price_edit_trailing_icon
import com.dortano.compose.generated.resources.price_edit_unit_description
import com.dortano.compose.generated.resources.price_edit_unit_icon
import com.dortano.compose.generated.resources.price_edit_unit_row
import com.dortano.compose.components.IconComponent
import org.jetbrains.compose.resources.stringResource

object PriceEditDialogComposables {
    val titleLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.price_edit_edit_title)
        )
    }

    /**
     * Unlike the new price list dialog's version, RowScope is the receiver here, so the body could
     * use row modifiers, though it does not.
     */
    val rowScopeLambda: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.price_edit_unit_row))
    }

    /**
     * The unit icon gets a localized content description, unlike the search bar's icons, which
     * pass null.
     */
    val unitLambda: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.price_edit_unit_icon,
            contentDescription = stringResource(Res.string.price_edit_unit_description)
        )
    }

    val labelLambda: @Composable (TextFieldLabelScope.() -> Unit) = {
        Text(stringResource(Res.string.price_edit_label))
    }

    /**
     * Shares the price_clear_icon drawable with the search bar's clear icon, so changing that
     * drawable changes both.
     */
    val supportingLambda: @Composable (() -> Unit) = {
        IconComponent(
            icon = Res.drawable.price_clear_icon,
            contentDescription = stringResource(Res.string.price_edit_supporting)
        )
    }

    val trailingIconLambda: @Composable (() -> Unit) = {
        IconComponent(
            icon = Res.drawable.price_edit_trailing_icon,
            contentDescription = stringResource(Res.string.price_edit_trailing)
        )
    }

    /**
     * The message is one fixed string and carries no detail about the rejected input.
     */
    val errorLambda: @Composable (() -> Unit) = {
        Text(stringResource(Res.string.price_edit_error))
    }

    /**
     * Draws nothing, for slots that must take a composable but should stay blank.
     */
    val emptyLambda: @Composable (() -> Unit) = {
        // Empty implementation
    }
}

/*
 * Keeps the fixed parts of the printer settings screen as composable lambdas stored in vals of one
 * object, so each lambda is created once and the same instance can be handed to slots on every
 * recomposition. Each lambda shows either a text looked up with stringResource while composing or
 * a drawable shown through IconComponent.
 */
package com.dortano.compose.screens.printersettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.addToExistingGroup
import com.dortano.compose.generated.resources.defaultTitle
import com.dortano.compose.generated.resources.errorAppPrintDialog
import com.dortano.compose.generated.resources.keyboardArrow
import com.dortano.compose.generated.resources.pair_printer
import com.dortano.compose.generated.resources.printer
import com.dortano.compose.generated.resources.printer_address
import com.dortano.compose.generated.resources.printer_settings
import com.dortano.compose.generated.resources.scan
import com.dortano.compose.generated.resources.title_group_printer_and_port
import org.jetbrains.compose.resources.stringResource

/**
 * Compose singleton lambdas for PrinterSettings screen
 */
object PrinterSettingsComposableSingletons {

    val titleText: @Composable () -> Unit = {
        Text(stringResource(Res.string.printer_settings))
    }

    /**
     * The second argument is passed as null by position, so reordering IconComponent's parameters
     * would change which one receives it.
     */
    val iconLambda: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.keyboardArrow,
            null
        )
    }

    val subtitleText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.printer_address))
    }

    val iconButtonLambda: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.scan,
            null
        )
    }

    val labelText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.title_group_printer_and_port))
    }

    /**
     * The RowScope receiver means this lambda and rowTextLabel can only be invoked where a
     * RowScope is available, such as a Row's content or a slot typed that way.
     */
    val rowLabelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.printer))
    }

    val rowTextLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.defaultTitle))
    }

    val pairPrinterText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.pair_printer))
    }

    val addToExistingGroupText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.addToExistingGroup))
    }

    /**
     * The string is resolved each time this composes, not captured once when the object is
     * initialised.
     */
    val printDialogErrorText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.errorAppPrintDialog))
    }
}

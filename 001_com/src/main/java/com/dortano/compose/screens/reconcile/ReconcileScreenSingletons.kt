/*
 * Holds the reconcile screen's text composables as lambdas created once, each rendering one
 * localized string from stringResource. Because they live in an object, a caller passing one as a
 * slot gets the same instance on every recomposition. Most take no receiver, but rowTextLambda
 * runs in RowScope.
 */
package com.dortano.compose.screens.reconcile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.reconcile_action_button_text
import com.dortano.compose.generated.resources.reconcile_fifth_column_label
import com.dortano.compose.generated.resources.reconcile_first_column_label
import com.dortano.compose.generated.resources.reconcile_fourth_column_label
import com.dortano.compose.generated.resources.reconcile_header_text
import com.dortano.compose.generated.resources.reconcile_leading_column_label
import com.dortano.compose.generated.resources.reconcile_second_column_label
import com.dortano.compose.generated.resources.reconcile_third_column_label
import org.jetbrains.compose.resources.stringResource

/**
 * The vals are initialized once, on first access to the object, and not on each call.
 */
internal object ReconcileScreenSingletons {

    val firstTextLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.reconcile_header_text))
    }

    /**
     * The RowScope receiver fits slots typed as row content, such as a Material3 Button's content.
     */
    val rowTextLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(Res.string.reconcile_action_button_text),
        )
    }

    /**
     * The second to fifth lambdas show the first to fourth column labels, so each is offset by
     * one.
     */
    val secondTextLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.reconcile_first_column_label))
    }

    val thirdTextLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.reconcile_second_column_label))
    }

    val fourthTextLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.reconcile_third_column_label))
    }

    val fifthTextLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.reconcile_fourth_column_label))
    }

    val sixthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(Res.string.reconcile_fifth_column_label),
        )
    }

    /**
     * After the leading column label, the eighth to tenth lambdas repeat the first three column
     * labels.
     */
    val seventhTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(Res.string.reconcile_leading_column_label),
        )
    }

    /**
     * Shows the same string as secondTextLambda but is a separate lambda instance.
     */
    val eighthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(Res.string.reconcile_first_column_label),
        )
    }

    val ninthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(Res.string.reconcile_second_column_label),
        )
    }

    val tenthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(Res.string.reconcile_third_column_label),
        )
    }
}

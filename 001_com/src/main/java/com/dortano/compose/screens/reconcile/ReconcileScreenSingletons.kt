package com.dortano.compose.screens.reconcile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.actions.CommonStrings
import com.dortano.compose.actions.ErrorStrings
import com.dortano.compose.actions.ErrorStrings2
import com.dortano.compose.actions.Res
import com.dortano.compose.actions.StringResources
import com.dortano.compose.actions.StringResources3
import org.jetbrains.compose.resources.stringResource

/**
 * Each val holds one lambda created once when the object initializes, so passing these as
 * composable slots hands over the same reference on every recomposition.
 */
internal object ReconcileScreenSingletons {

    val firstTextLambda: @Composable () -> Unit = {
        Text(stringResource(StringResources.headerText(Res.ResourceKeys)))
    }

    /**
     * The RowScope receiver means this lambda can only be passed to slots whose content runs in a
     * RowScope.
     */
    val rowTextLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringResources3.actionButtonText(Res.ResourceKeys)),
        )
    }

    val secondTextLambda: @Composable () -> Unit = {
        Text(stringResource(ErrorStrings.firstColumnLabel(Res.ResourceKeys)))
    }

    val thirdTextLambda: @Composable () -> Unit = {
        Text(stringResource(CommonStrings.secondColumnLabel(Res.ResourceKeys)))
    }

    val fourthTextLambda: @Composable () -> Unit = {
        Text(stringResource(ErrorStrings2.thirdColumnLabel(Res.ResourceKeys)))
    }

    val fifthTextLambda: @Composable () -> Unit = {
        Text(stringResource(StringResources3.fourthColumnLabel(Res.ResourceKeys)))
    }

    val sixthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(StringResources.fifthColumnLabel(Res.ResourceKeys)),
        )
    }

    val seventhTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(ErrorStrings2.leadingColumnLabel(Res.ResourceKeys)),
        )
    }

    /**
     * This shows the same string as secondTextLambda. Eighth to tenth repeat the keys of second to
     * fourth.
     */
    val eighthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(ErrorStrings.firstColumnLabel(Res.ResourceKeys)),
        )
    }

    val ninthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(CommonStrings.secondColumnLabel(Res.ResourceKeys)),
        )
    }

    val tenthTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(ErrorStrings2.thirdColumnLabel(Res.ResourceKeys)),
        )
    }
}

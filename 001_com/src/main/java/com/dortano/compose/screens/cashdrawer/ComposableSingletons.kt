/*
 * Holds eleven composable lambdas, each of which draws a single Text. Each lambda is created once
 * with the object and is shared by every caller. Each one forwards to a private function that
 * reads its text either from the generated string resources through stringResource or from a
 * literal. The RowScope variants fit slots that expect row-scoped content.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.caption
import com.dortano.compose.generated.resources.description
import com.dortano.compose.generated.resources.label
import com.dortano.compose.generated.resources.message
import com.dortano.compose.generated.resources.title
import org.jetbrains.compose.resources.stringResource

/**
 * The RowScope extension functions never use their receiver, so the warning about that is silenced
 * for the object.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletons {
    /**
     * Every property delegates to one private function below, so changing a text means editing
     * that function and not the lambda.
     */
    val  titleLambda:  @Composable () -> Unit  = { titleContent() }
    val  subtitleLambda: @Composable () -> Unit = { subtitleContent() }
    val  rowTitleLambda: @Composable RowScope.() -> Unit = { rowTitleContent() }
    val rowSubtitleLambda:  @Composable RowScope.() -> Unit = { rowSubtitleContent() }
    val   rowDismissLambda: @Composable RowScope.() -> Unit = { rowDismissContent() }
    val secondaryLambda:  @Composable () -> Unit = { secondaryContent() }
    val buttonLabelLambda: @Composable ()  -> Unit = { buttonLabelContent() }
    val rowCloseLambda:  @Composable  RowScope.() -> Unit = { rowCloseContent() }
    val  rowCancelLambda: @Composable RowScope.() -> Unit = { rowCancelContent() }
    val  rowCancelButtonLambda: @Composable RowScope.() -> Unit = { rowCancelButtonContent() }
    val bodyLambda: @Composable () -> Unit = { bodyContent() }

    @Composable
    private fun titleContent() {
        // stringResource must run inside composition, which is why each text lives in a
        // @Composable function.
        Text(text= stringResource(Res.string.title))
    }

    @Composable
    private fun subtitleContent() {
        Text(text = stringResource(Res.string.description))
    }

    @Composable
    private fun bodyContent() {
        Text(text = stringResource(Res.string.caption))
    }

    @Composable
    private fun secondaryContent() {
        // Shows the same description string as subtitleContent.
        Text(text = stringResource(Res.string.description))
    }
    @Composable
    private fun RowScope.rowTitleContent() {
        // The three row title, subtitle and dismiss variants all show the same label string.
        Text(text = stringResource(Res.string.label))
    }
    @Composable
    private fun RowScope.rowSubtitleContent() {
        Text(text = stringResource(Res.string.label))
    }
    @Composable
    private fun RowScope.rowDismissContent() {
        Text(text = stringResource(Res.string.label))
    }
    @Composable
    private fun buttonLabelContent() {
        Text(text =  stringResource(Res.string.message))
    }

    @Composable
    private fun RowScope.rowCloseContent() {
        // This text and the two below are literals rather than resources, so they read the same in
        // every locale.
        Text(text = "Cancel")
    }
    @Composable
    private fun RowScope.rowCancelContent() {
        Text(text = "Cancel")
    }
    @Composable
    private fun RowScope.rowCancelButtonContent() {
        Text(text = "Cancel")
    }}

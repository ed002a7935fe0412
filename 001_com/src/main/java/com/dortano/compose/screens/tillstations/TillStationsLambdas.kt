package com.dortano.compose.screens.tillstations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.buttonLabel
import com.dortano.compose.generated.resources.row_title
import com.dortano.compose.generated.resources.secondaryText
import com.dortano.compose.generated.resources.subtitleText
import com.dortano.compose.generated.resources.titleText
import org.jetbrains.compose.resources.stringResource

/**
 * Composable lambdas used by the till stations screen.
 */
public object TillStationsLambdas {
    
    /**
     * Returns the composable lambda for rendering the row title.
     */
    public fun getRowTitleLambda(): @Composable RowScope.() -> Unit = {
        Text(
            stringResource(Res.string.row_title)
        )
    }
    
    /**
     * Returns the composable lambda for rendering the "Edit" label.
     */
    public fun getHistoryUndoButtonLambda(): @Composable RowScope.() -> Unit = {
        Text("Edit")
    }
    
    /**
     * Returns the composable lambda for rendering the secondary text.
     */
    public fun getSubtitle(): @Composable RowScope.() -> Unit = {
        Text(
            stringResource(Res.string.secondaryText)
        )
    }
    
    /**
     * Returns the composable lambda for rendering the "Cancel" label.
     */
    public fun getHistoryHideButtonLambda(): @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    
    /**
     * Returns the composable lambda for rendering the titleText.
     */
    public fun getTitleText(): @Composable () -> Unit = {
        Text(
            stringResource(Res.string.titleText)
        )
    }
    
    /**
     * Returns the composable lambda for rendering the subtitleText.
     */
    public fun getSubtitleText(): @Composable () -> Unit = {
        Text(
            stringResource(Res.string.subtitleText)
        )
    }
    
    /**
     * Returns the composable lambda for rendering the buttonLabel.
     */
    public fun getButtonLabel(): @Composable () -> Unit = {
        Text(
            stringResource(Res.string.buttonLabel)
        )
    }
}

package com.dortano.compose.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ic_key
import com.dortano.compose.generated.resources.key_icon_description

/**
 * Single keyboard button.
 */
@Composable
private fun KeyButton(
    text: String,
    modifier: Modifier = Modifier,
    isLeaking: Boolean = false,
    isMinusButton: Boolean = false,
    onClick: () -> Unit = {},
    content: (@Composable () -> Unit)? = null,
) {
    // The minus button rounds only its end corners and every other key only its start corners; the
    // opposite side stays square.
    val shape =
        RoundedCornerShape(
            topStart = (if (isMinusButton) 0 else 8).dp,
            bottomStart = (if (isMinusButton) 0 else 8).dp,
            topEnd = (if (isMinusButton) 8 else 0).dp,
            bottomEnd = (if (isMinusButton) 8 else 0).dp,
        )

    // Padding comes after fillMaxHeight, so the 6dp gap is taken from the full height and sits
    // outside the drawn shape and its click area.
    Surface(
        onClick = onClick,
        modifier =
            modifier
                .fillMaxHeight()
                .padding(6.dp),
        shape = shape,
        color = if (isLeaking) DangerRed else ColorSilver,
        contentColor = if (isLeaking) ColorOnDanger else ColorBlack,
        border = BorderStroke(1.dp, Color.Black.copy(alpha = 0.3f)),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier,
        ) {
            // Custom content replaces the plain text label.
            if (content != null) {
                content()
            } else {
                // Long labels shrink step by step to fit the key, but never below 16sp.
                Text(
                    text = text,
                    autoSize = TextAutoSize.StepBased(minFontSize = 16.sp),
                )
            }
        }
    }
}

// Binds a key's text to the shared key handler.
private fun keyAction(
    onKey: (String) -> Unit,
    text: String,
): () -> Unit = { onKey(text) }

/**
 * Stacks the key icon above the text for the given read phase, centred both ways.
 */
@Composable
private fun KeyColumn(
    label: ReadPhase,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier,
    ) {
        // The string resource gives screen readers a description of the icon.
        IconComponent(
            Res.drawable.ic_key,
            stringResource(Res.string.key_icon_description),
            Modifier.size(24.dp),
        )

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = readPhaseLabel(label),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

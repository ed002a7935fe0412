package com.dortano.compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Size
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.connecting
import com.dortano.compose.generated.resources.idle
import com.dortano.compose.generated.resources.reading
import com.dortano.core.model.weight.UnitOfMeasure
import org.jetbrains.compose.resources.stringResource

/**
 * The size is a lambda read inside the draw phase, so a changing size only redraws and does not
 * recompose.
 */
fun Modifier.drawSizedContent(
    size: () -> Size,
    horizontal: Alignment.Horizontal,
    padding: PaddingValues,
): Modifier = this.drawWithContent {
    // drawClippedContent takes padding before alignment, the reverse of this function's
    // parameters.
    drawClippedContent(size, padding, horizontal, this)
}

/**
 * Card holding a labelled weight entry.
 */
@Composable
fun WeightSection(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    unit: UnitOfMeasure,
    isActive: Boolean,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
    onReadScale: () -> Unit,
    scaleButtonState: ScaleStatus = ScaleStatus.Enabled,
    onCancelRead: () -> Unit = ::noop,
    readOnly: Boolean = false,
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(),
    ) {
        weightSection(
            value = value,
            label = label,
            isActive = isActive,
            focusRequester = focusRequester,
            onFocusChanged = onFocusChanged,
            onTap = onTap,
            unit = unit,
            readOnly = readOnly,
            scaleButtonState = scaleButtonState,
            onReadScale = onReadScale,
            onCancelRead = onCancelRead,
        )
    }
}

/**
 * Label for the read-scale button, derived from the current [ReadPhase];
 * falls back to the idle label when no read is in progress.
 */
@Composable
private fun readScaleLabel(busyPhase: ReadPhase?): String = when (busyPhase) {
    // This when has no else branch, so every ReadPhase case needs a label here for it to compile.
    ReadPhase.Connecting -> stringResource(Res.string.connecting)
    ReadPhase.Reading -> stringResource(Res.string.reading)
    is ReadPhase.Stabilizing -> "${busyPhase.weight}…"
    null -> stringResource(Res.string.idle)
}

/*
 * Renders a single label and value readout whose palette switches from surface to error colours
 * whenever a non-null FieldModel is passed, and whose tooltip only has content in that case. A
 * TooltipBox wraps a bordered Surface holding a full-width Box, where the two texts share one row:
 * the value at the start edge and the label at the end edge.
 */
package com.dortano.compose.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.compose.format.TextFormatter
import com.dortano.core.model.FieldModel

/**
 * Bordered surface showing a label and a value. When a model is given, the colours change and a
 * tooltip with the model's formatted text is attached.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DigitalTextField(
  labelText: String,
  valueText: String,
  model: FieldModel?,
) {
  // All four colours test the same null check, so they always switch together; editing one branch
  // alone would mix surface and error roles.
  val containerColor =
    if (model == null) MaterialTheme.colorScheme.surfaceContainerHighest
    else MaterialTheme.colorScheme.errorContainer
  val borderColor =
    if (model == null) MaterialTheme.colorScheme.onSurfaceVariant
    else MaterialTheme.colorScheme.error
  val labelColor =
    if (model == null) MaterialTheme.colorScheme.onSurface
    else MaterialTheme.colorScheme.onErrorContainer
  val valueColor =
    if (model == null) MaterialTheme.colorScheme.onSurfaceVariant
    else MaterialTheme.colorScheme.onErrorContainer

  TooltipBox(
    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
    tooltip = {
      if (model != null) {
        // When model is null the tooltip slot composes no content, so TextFormatter is only called
        // with a non-null model.
        PlainTooltip { Text(text = TextFormatter.format(model)) }
      }
    },
    state = rememberTooltipState(),
  ) {
    Surface(
      shape = MaterialTheme.shapes.small,
      color = containerColor,
      border = BorderStroke(2.dp, borderColor),
    ) {
      // TopStart only governs children without their own align modifier, and both texts below set
      // one.
      Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Only the label is capped to one monospace line with an ellipsis.
        Text(
          text = labelText,
          modifier = Modifier.padding(8.dp).align(Alignment.CenterEnd),
          color = labelColor,
          fontFamily = FontFamily.Monospace,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.displaySmall,
        )
        // The value keeps the default style and no line limit, so long text wraps rather than
        // truncating.
        Text(
          text = valueText,
          modifier = Modifier.padding(8.dp).align(Alignment.CenterStart),
          color = valueColor,
        )
      }
    }
  }
}

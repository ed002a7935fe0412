package com.dortano.compose.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val containerHeight = 72.dp
private val actionSize = 52.dp
private val keySpacing = 4.dp
private val edgePadding = 80.dp
/**
 * 72 × 4 + 4 × 3 = 300dp.
 */
private val columnWidth = (containerHeight * 4) + (keySpacing * 3)
/**
 * 300 + 4 + 80 = 384dp.
 */
private val maxWidth = columnWidth + keySpacing + edgePadding

// --- Value box ---

@Composable
fun ValueBox(
    value: String,
    label: String,
    isActive: Boolean,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
    displayText: (value: String, isActive: Boolean) -> String,
    trailingSuffix: ((value: String, isActive: Boolean) -> String?)?,
    textStyle: TextStyle,
    cursorHeight: Dp,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false
) {
    val borderColor = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    val labelColor = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    val valueColor = if (isActive) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant

    // Measured size of the floating label, used to leave a gap in the border behind it
    val labelWidth = remember { mutableStateOf(Size.Zero) }

    // The transition runs even while inactive or read-only. Restart begins each cycle again from
    // the first keyframe.
    val cursorAlpha = rememberInfiniteTransition(label = "cursor").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animationSpec = keyframes { applyBlinkKeyframes(this) },
            repeatMode = RepeatMode.Restart
        ),
        label = "cursorBlink"
    )

    Box(modifier = modifier) {
        // Modifier order matters here. The 8dp top padding leaves room for the label that sits
        // across the border. Border comes before clip, so the stroke is not clipped. Clickable
        // comes after clip, so the ripple keeps the shape. onFocusChanged must come before
        // focusable to see its focus state. The inner padding comes last, so it sits inside the
        // border.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .drawSizedContent(
                    size = { labelWidth.getSizeBox() },
                    alignment = Alignment.Start,
                    padding = PaddingValues(start = 16.dp)
                )
                .fillMaxWidth()
                .border(if (isActive) 2.dp else 1.dp, borderColor, MaterialTheme.shapes.small)
                .clip(MaterialTheme.shapes.small)
                .focusRequester(focusRequester)
                .onFocusChanged { focusState -> onFocusChanged(focusState.isFocused) }
                .focusable()
                .clickable(onClick = onTap)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // End arrangement keeps the value right-aligned, so the cursor and suffix trail the
            // text.
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = displayText(value, isActive),
                    color = valueColor,
                    fontFamily = FontFamily.Monospace,
                    style = textStyle
                )
                if (isActive) {
                    // Blinking cursor, shown only while the value can be edited
                    if (!readOnly) {
                        // A 2dp gap separates the cursor from the last character.
                        Spacer(Modifier.width(2.dp))
                        Box(
                            Modifier
                                .width(2.dp)
                                .height(cursorHeight)
                                .background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = cursorAlpha.getFloatValue())
                                )
                        )
                    }
                    // Inside this branch isActive is always true. A null lambda and a null result
                    // both show no suffix.
                    val suffix = trailingSuffix?.invoke(value, isActive)
                    if (suffix != null) {
                        Text(
                            text = suffix,
                            color = valueColor,
                            fontFamily = FontFamily.Monospace,
                            style = textStyle
                        )
                    }
                }
            }
        }
        // Label drawn over the top edge of the border
        Box(
            modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp)
        ) {
            // The 12dp start offset plus this 4dp padding puts the text at 16dp, which matches the
            // 16dp start that drawSizedContent uses for the border gap.
            Text(
                text = label,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .onSizeChanged(labelWidth::updateSizeFromIntSize),
                color = labelColor,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/*
 * Draws the PIN entry: a row of dots showing how many digits are typed, and a keypad that reports
 * each digit or a backspace through callbacks. Neither part keeps the PIN. The caller holds it and
 * passes the digit count back to PinDots as filled.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One dot per PIN digit; the first [filled] are filled. */
@Composable
fun PinDots(length: Int, filled: Int, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A filled value above length fills every dot, and zero or a negative value fills none. A
        // length of zero draws nothing.
        repeat(length) { index ->
            val color = MaterialTheme.colorScheme.primary
            Box(
                Modifier
                    .size(16.dp)
                    .border(2.dp, color, CircleShape)
                    .then(if (index < filled) Modifier.background(color, CircleShape) else Modifier),
            )
        }
    }
}

/** The digits 1–9 and 0 in a phone-style grid, with a backspace key. */
@Composable
fun PinPad(onDigit: (Char) -> Unit, onBackspace: () -> Unit, modifier: Modifier = Modifier) {
    // As tall as its keys even when handed the whole height, so what stands below it stays in view.
    Column(modifier = Modifier.wrapContentHeight(unbounded = true).then(modifier), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each string is iterated as chars, so the keys hand onDigit a Char such as '7'.
        listOf("123", "456", "789").forEach { keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row width into three equal keys.
                keys.forEach { digit -> DigitKey(digit, onDigit, Modifier.weight(1f)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty spacer takes the first column, so 0 sits under 8 and backspace sits under
            // 9.
            Spacer(Modifier.weight(1f))
            DigitKey('0', onDigit, Modifier.weight(1f))
            TextButton(onClick = onBackspace, modifier = Modifier.weight(1f), content = PinPadComposables.backspaceLambda)
        }
    }
}

/**
 * Each key captures its own digit in the click lambda and passes it to the shared onDigit.
 */
@Composable
private fun DigitKey(digit: Char, onDigit: (Char) -> Unit, modifier: Modifier) {
    FilledTonalButton(onClick = { onDigit(digit) }, modifier = modifier) {
        Text(digit.toString(), style = MaterialTheme.typography.titleLarge)
    }
}

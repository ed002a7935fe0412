/*
 * Shows a titled header row above a body that slides in and out. A single saved boolean drives
 * both the header's switch and the body's visibility. Tapping the row or flipping the switch
 * writes that same value, so the two controls always agree.
 */
package com.dortano.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun CollapsibleSection(
    title: StringResource,
    content: @Composable () -> Unit
) {
    // Starts collapsed. rememberSaveable keeps the open or closed state across configuration
    // changes and process recreation, which plain remember would lose.
    var expanded by rememberSaveable { mutableStateOf(false) }

    Column {
        // Remembered so the same interaction source survives recomposition instead of a new one
        // being created on every pass.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(
                interactionSource = interactionSource,
                indication = null // remove the ripple effect
            ) {
                // A tap anywhere on the row inverts the current state, so repeated taps alternate
                // open, closed, open.
                expanded = !expanded
            },
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = stringResource(title),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // The switch only mirrors and sets the shared flag and holds no state of its own.
            Switch(
                checked = expanded,
                onCheckedChange = { expanded = it }
            )
        }
        // The body is composed only while it is expanded or animating out, so it is dropped once
        // the collapse finishes.
        AnimatedVisibility(visible = expanded) {
            content()
        }
    }
}

package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dortano.compose.util.DeviceUtils
import com.dortano.core.model.Picture
import com.dortano.core.model.weight.UnitOfMeasure

/**
 * This card holds the weight value and a read button. A cancel button appears beside it only
 * during a running read.
 */
@Composable
fun WeightSection(
    modifier: Modifier = Modifier,
    value: String,
    label: String,
    unitOfMeasure: UnitOfMeasure,
    enabled: Boolean,
    focusRequester: FocusRequester,
    onValueChange: (String) -> Unit,
    onStartAnimation: () -> Unit,
    onClickRead: () -> Unit,
    busyState: WeightReadState,
    onCancelRead: () -> Unit,
    isNeighbourMachine: Boolean,
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both the formatter and the suffix get the unit and whether the text came from the
            // machine, so the same string may render differently depending on its source.
            ValueBox(
                value,
                label,
                enabled,
                focusRequester,
                onValueChange,
                onStartAnimation,
                { str, fromMachine ->
                    formatWithUnit(unitOfMeasure, str, fromMachine)
                },
                { str, fromMachine ->
                    unitSuffix(unitOfMeasure, str, fromMachine)
                },
                MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Medium
                ),
                24.dp,
                Modifier.fillMaxWidth(),
                isNeighbourMachine,
            )

            // Only a running read carries a phase; it also enables the cancel button
            val phase = (busyState as? WeightReadState.Reading)?.phase

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilledTonalButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickRead,
                    enabled = busyState == WeightReadState.Enabled && !isNeighbourMachine,
                    contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                ) {
                    // The phase is null unless a read is running, and `this` is the button's
                    // RowScope.
                    WeightRowContent(phase, this)
                }

                if (phase != null) {
                    FilledTonalIconButton(
                        onClick = onCancelRead,
                    ) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
        }
    }
}

/**
 * An empty list gives 0.
 */
private fun pictureCount(pictures: List<Picture>): Int {
    return pictures.size
}

@Composable
private fun photoActionButton(
    picture: Picture,
    onPhotoAction: (Picture) -> Unit
) {
    FilledIconButton(
        onClick = { onPhotoAction.invoke(picture) },
    ) {
        Icon(Icons.Default.Edit, contentDescription = null)
    }
}

@Composable
private fun photoDeleteButton(
    picture: Picture,
    showDeleteDialog: MutableState<Boolean>,
) {
    // The delete button is drawn only on tablets. Elsewhere this emits nothing, and the dialog
    // flag is never set from here. The flag is only ever set to true here, never reset.
    if (DeviceUtils.isTablet()) {
        FilledIconButton(
            onClick = { showDeleteDialog.value = true },
        ) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}

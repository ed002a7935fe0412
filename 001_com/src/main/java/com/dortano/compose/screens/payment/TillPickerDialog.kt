/*
 * Shows every till but lets only tills with an open session be selected, then passes the selected
 * station id to one of two pay callbacks. The selection starts at the preselected till when it is
 * open, else at the first open till, and is held in remembered state. The bind-and-pay and manage
 * buttons appear only when canManageTills is true. The pay-once and cancel buttons always appear.
 * Both pay buttons stay disabled while nothing is selected, which happens only when no till is
 * open.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.till_payment
import com.dortano.compose.generated.resources.till_picker_always
import com.dortano.compose.generated.resources.till_picker_closed
import com.dortano.compose.generated.resources.till_picker_none
import com.dortano.compose.generated.resources.till_picker_once
import com.dortano.compose.generated.resources.till_stations
import com.dortano.core.model.till.TillStationId
import org.jetbrains.compose.resources.stringResource

/**
 * Asks which till a cash payment comes out of: only tills with an open session can be chosen.
 * [bindAndPay] also makes the till this device's own; [payOnce] pays from it this time only.
 * Binding and managing the tills are offered to users who may manage them.
 */
@Composable
fun TillPickerDialog(
    tills: List<TillOption>,
    preselected: TillStationId?,
    canManageTills: Boolean,
    bindAndPay: (TillStationId) -> Unit,
    payOnce: (TillStationId) -> Unit,
    manageTills: () -> Unit,
    dismiss: () -> Unit,
) {
    // Ids of the selectable tills, in list order; a closed till's id never enters this list, so it
    // can never become the starting choice.
    val open = tills.filter { it.hasOpenSession }.map { it.station.id }
    // Keyed on tills and preselected, so a new till list or preselection recomputes the starting
    // choice and drops whatever the user had clicked.
    var selected by remember(tills, preselected) {
        // Example: A closed, B and C open. Preselecting A gives B, preselecting C gives C, and
        // with no till open the result is null.
        mutableStateOf(preselected?.takeIf { it in open } ?: open.firstOrNull())
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(Res.string.till_payment)) },
        text = {
            Column(Modifier.selectableGroup()) {
                // The hint appears only for an empty list; a list whose tills are all closed shows
                // its greyed rows instead.
                if (tills.isEmpty()) Text(stringResource(Res.string.till_picker_none))
                // Closed tills are still listed, disabled, so the user sees which tills exist but
                // cannot be used now.
                tills.forEach { till ->
                    val id = till.station.id
                    // The whole row is the click target, with radio-button semantics; a disabled
                    // row ignores clicks, so selected only ever takes an open till's id.
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = selected == id,
                            enabled = till.hasOpenSession,
                            role = Role.RadioButton,
                            onClick = { selected = id },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onClick leaves clicks to the row's selectable modifier, so a tap
                        // is handled once.
                        RadioButton(selected = selected == id, onClick = null, enabled = till.hasOpenSession)
                        // A closed till's name is inserted into the closed-till format string
                        // rather than shown bare.
                        Text(
                            if (till.hasOpenSession) till.station.name
                            else stringResource(Res.string.till_picker_closed, till.station.name),
                        )
                    }
                }
            }
        },
        confirmButton = {
            Row {
                if (canManageTills) {
                    // selected?.let calls bindAndPay only with a non-null id, a second guard
                    // behind the enabled flag.
                    TextButton(onClick = { selected?.let(bindAndPay) }, enabled = selected != null) {
                        Text(stringResource(Res.string.till_picker_always))
                    }
                }
                // Pays from the selected till without binding it; this button is offered whether
                // or not the user may manage tills.
                TextButton(onClick = { selected?.let(payOnce) }, enabled = selected != null) {
                    Text(stringResource(Res.string.till_picker_once))
                }
            }
        },
        dismissButton = {
            Row {
                // Opening till management is offered only to users who may manage tills.
                if (canManageTills) {
                    TextButton(onClick = manageTills) { Text(stringResource(Res.string.till_stations)) }
                }
                // Cancel calls the same dismiss callback as tapping outside the dialog.
                TextButton(onClick = dismiss) { Text(stringResource(Res.string.cancel)) }
            }
        },
    )
}

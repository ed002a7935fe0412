/*
 * Shows whether the user with one id is enrolled on this device, and whether a card and a PIN are
 * set, and lets them remove the enrollment after a confirmation dialog. It reads the store's
 * observed list, so after a removal the content switches to the not-enrolled view without extra
 * state of its own.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.session.EnrolledUserStore
import com.dortano.core.model.UserId

/** A user's enrollment on this device (card, PIN), with removing them from it. */
@Composable
fun ThisDeviceContent(userId: UserId?, store: EnrolledUserStore) {
    // Starts from store.all, so the first frame shows the current list before observe emits.
    val users by store.observe().collectAsState(initial = store.all)
    // supabaseUserId is never null, so a null userId always shows the not-enrolled view.
    val enrolled = users.firstOrNull { it.supabaseUserId == userId }
    var confirmRemove by remember { mutableStateOf(false) }
    Column {
        Text("This device", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
        if (enrolled == null) {
            ThisDeviceComposables.notEnrolledLambda(this)
        } else {
            // Example: a user with a card and only a PIN hash shows "Card registered · PIN set",
            // since hasPin accepts either field.
            Text(
                listOfNotNull(
                    if (enrolled.nfcCardUid != null) "Card registered" else "No card",
                    if (enrolled.hasPin) "PIN set" else "No PIN",
                ).joinToString(" · "),
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            TextButton(onClick = { confirmRemove = true }, content = ThisDeviceComposables.removeFromDeviceLambda)
        }
    }
    // Also requires enrolled, so the dialog closes on its own if the user leaves the store while
    // it is open.
    if (confirmRemove && enrolled != null) {
        // Confirming closes the dialog before the removal, and the observed list then hides the
        // enrolled view.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        store.removeBySupabaseUserId(enrolled.supabaseUserId.toString())
                    },
                    content = ThisDeviceComposables.removeFromDeviceLambda,
                )
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }, content = ThisDeviceComposables.cancelLambda) },
            text = { Text("${enrolled.displayName} will need to sign in again to use this device.") },
        )
    }
}

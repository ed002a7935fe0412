/*
 * Shows a modal dialog with a fixed past-due payment notice in four stacked paragraphs. The dialog
 * keeps no state of its own.
 */
package com.dortano.compose.screens.composables

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.components.ConfirmButton

@Composable
fun PastDueNotice(
	onDismiss: () -> Unit,
) {
	// The confirm button and a dismiss request from outside both call the same onDismiss. The
	// dialog stays on screen until the caller stops composing PastDueNotice.
	AlertDialog(
		onDismissRequest = onDismiss,
		confirmButton = { ConfirmButton(onDismiss) },
		title = {
			Text(text = "Payment Past Due")
		},
		text = {
			Column {
				Text(text = "Seller's Permit is past due; please pay within 30 days and quote CID EXAMPLE0000001 in any correspondence with the Board of Equalization.")
				Text(text = "To retain your Direct Seller status in Acme Market and prevent your permits from getting posted, you must pay your annual seller's permit fee.")
				Text(text = "To file and pay online go to www.cdtfa.ca.gov/onlineservices. For other payment options refer to the payment instructions included with your annual permit fee bill.")
				Text(text = "Save the stamped confirmation as evidence of payment until you see the update in your seller's permit account.")
			}
		},
	)
}

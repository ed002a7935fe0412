/*
 * Turns a UiError into one user-facing string and passes it to onMessage; generic and fallback
 * texts come from the constructor, and count errors are formatted from a string resource.
 */
package com.dortano.compose.screens.cashdrawer

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.count_error
import org.jetbrains.compose.resources.getString

class ErrorMessageHandler(
	private val onMessage: (String) -> Unit,
	private val genericMessage: String,
	private val fallbackMessage: String,
) {
	
	suspend fun handleResult(event: UiError) {
		when (event) {
			UiError.GenericError -> onMessage(genericMessage)
			UiError.FallbackError -> onMessage(fallbackMessage)
			// These two cases send fixed text rather than a resource or a constructor string.
			UiError.NetworkError -> onMessage("Network error")
			UiError.NotAllowedError -> onMessage("Not allowed")
			
			is UiError.MessageError -> onMessage(event.message)
			is UiError.CountError -> onMessage(getString(Res.string.count_error, event.count))
		}
	}
	
}

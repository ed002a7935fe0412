/*
 * Picks a TabletInput for the configured model. A blank model gives a TabletStateHolder, "wacom"
 * gives a shared SignatureTabletController, and any other model gives a TopazTabletController that
 * is reused while the model name matches.
 */
package com.dortano.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.touchlab.kermit.Logger

@Composable
fun rememberTabletState(tabletModel: String?, signatureMessage: String?): TabletInput {
    // Keyed on tabletModel, so a model change re-runs the choice; switching generic models
    // replaces the cached controller.
    val controller = remember(tabletModel) {
        Logger.d { "Creating tablet state: $tabletModel" }
        when {
            tabletModel.isNullOrBlank() -> TabletStateHolder()
            tabletModel == "wacom" -> wacomTablet
                ?: SignatureTabletController()
                    .also { wacomTablet = it }

            else -> genericTablet?.takeIf { genericTabletModel == tabletModel }
                ?: TopazTabletController(tabletModel)
                    .also { genericTablet = it; genericTabletModel = tabletModel }
        }
    }
    // Runs on every recomposition, so message changes reach the controller without recreating it.
    controller.setSignatureMessage(signatureMessage)
    return controller
}

// Tablet controllers are shared across compositions once created
private var wacomTablet: SignatureTabletController? =
    null
private var genericTablet: TopazTabletController? =
    null
private var genericTabletModel: String? =
    null

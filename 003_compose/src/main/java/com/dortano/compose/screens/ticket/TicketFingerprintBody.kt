package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.M
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

import com.dortano.compose.components.PictureView
import com.dortano.core.model.Picture

/**
 * Composable body that shows a single picture with no wrapper node of its own.
 */
internal class TicketFingerprintBody(
    private val picture: Picture
) : Function3<M, Composer, Int, Unit> {

    /**
     * The picture is drawn directly into the caller's layout, so no node is opened or closed here.
     */
    override fun invoke(scope: M, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1197078751,
                    changed,
                    (-1),
                    "com.dortano.compose.screens.ticket.TicketFingerprint.<anonymous> (TicketScreen.kt:512)"
                )
            }
            // Only the picture is passed; the trailing mask 254 leaves every other argument at its
            // default.
            PictureView.display(
                picture,
                null,
                null,
                0L,
                null,
                null,
                null,
                0.0f,
                composer,
                0,
                254
            )
        }
    }
}

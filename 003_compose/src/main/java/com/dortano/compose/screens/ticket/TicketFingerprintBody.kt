package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dortano.compose.components.PictureView
import com.dortano.core.model.Picture

/**
 * Composable body that shows a single picture with no wrapper node of its own.
 */
internal class TicketFingerprintBody(
    private val picture: Picture
) {

    /**
     * The picture is drawn directly into the caller's layout, so no node is opened or closed here.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only the picture is passed; every other argument keeps its default.
        PictureView(picture)
    }
}

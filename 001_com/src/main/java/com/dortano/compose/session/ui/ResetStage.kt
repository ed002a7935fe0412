package com.dortano.compose.session.ui

/** The PIN-reset screen's two passes: enter the new PIN, then confirm it. */
enum class ResetStage {
    ENTER,
    CONFIRM,
}

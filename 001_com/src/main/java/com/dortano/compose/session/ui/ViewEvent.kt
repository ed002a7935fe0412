package com.dortano.compose.session.ui

/** What the enrollment screen's host is told: the user cancelled, or the enrollment is closed. */
sealed interface ViewEvent {
    data object Cancel : ViewEvent

    data object Close : ViewEvent
}

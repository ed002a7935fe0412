package com.dortano.compose.features

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.platformLogWriter

/**
 * Configures Kermit logging with the platform log writer and Sentry integration:
 * - Uses Debug severity and logs `Debug logging enabled` when [debugBuild] is true,
 * - Otherwise sets Info severity.
 * - Replaces the default writers with a fresh set: the platform
 *   log writer and [KermitSentryWriter].
 */
fun configureLogging(debugBuild: Boolean) {
    if (debugBuild) {
        Logger.setMinSeverity(Severity.Debug)
        Logger.d { "Debug logging enabled" }
    } else {
        Logger.setMinSeverity(Severity.Info)
    }
    // The writers are replaced after the debug message, so that message goes to whatever writers
    // were set before this call.
    Logger.setLogWriters(
        platformLogWriter(),
        KermitSentryWriter()
    )
}

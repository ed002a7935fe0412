package com.dortano.compose.features

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb

/**
 * Routes Kermit log messages to Sentry as:
 * - **Breadcrumbs** for all log levels (context trail)
 * - **Sentry Logs** for all log levels (structured telemetry)
 * - **Exceptions** for Error and above when throwable is present (except Supabase tags)
 * - **Messages** for Error and above when no throwable is present (except Supabase tags)
 * - **Realtime refusals** for Supabase Realtime Exceptions
 */
class KermitSentryWriter : LogWriter() {

    /**
     * Tracks which Realtime table names have already been reported to Sentry.
     * Prevents flooding Sentry with duplicate messages for the same table.
     * Thread-safe via [ConcurrentStringSet]; resets on app restart.
     */
    private val reportedRealtimeTables = ConcurrentStringSet()

    /**
     * The breadcrumb is added before any capture, so an event captured in this same call already
     * carries it.
     */
    override fun log(
        severity: Severity,
        message: String,
        tag: String,
        throwable: Throwable?
    ) {
        val sentryLevel = toSentryLevel(severity)

        // 1. Always add breadcrumb (context trail)
        Sentry.addBreadcrumb(
            Breadcrumb(
                level = sentryLevel,
                message = message,
                category = tag
            )
        )

        // 2. Capture based on severity
        // Supabase SDK tags are not captured here
        if (severity >= Severity.Error && !tag.startsWith("Supabase-")) {
            if (throwable != null) {
                // Only the throwable is passed; the log message itself is not part of this
                // capture.
                Sentry.captureException(throwable)
            } else {
                Sentry.captureMessage(message)
            }
        // 3. Special handling for Supabase Realtime failures
        } else if (severity >= Severity.Error && tag.startsWith("Supabase-Realtime")) {
            // Detect Realtime subscription failures:
            // "Unable to subscribe to changes ... table: <name>"
            val tableName = extractTableName(message)
            // Only Supabase-Realtime errors matching the subscribe failure are reported; other
            // Supabase errors become breadcrumbs and logs only.
            if (tableName != null) {
                reportRealtimeRefusal(tableName)
            }
        }

        // 4. Always send to Sentry logs (structured telemetry)
        // A fresh exception captures the current stack so the caller's file and line can be extracted.
        val caller = captureCaller(Exception())

        // Sent for every severity that reaches this writer, including messages already captured
        // above.
        Sentry.logger.log(toSentryLogLevel(severity)) {
            attributes {
                set("tag", tag)
                set("lineNumber", caller?.lineNumber ?: -1)
                set("fileName", caller?.fileName ?: "")
                set("method", caller?.method ?: "")
            }
            message(message)
        }
    }

    /**
     * Report a Realtime table refusal to Sentry, but only once per table.
     * Uses [reportedRealtimeTables] to deduplicate.
     */
    private fun reportRealtimeRefusal(tableName: String) {
        // Each table is reported at most once per writer instance, even when several threads log
        // the same refusal at once.
        if (!reportedRealtimeTables.addIfAbsent(tableName)) return

        Sentry.captureMessage("Realtime refused the postgres_changes subscription for table $tableName") { scope ->
            scope.level = SentryLevel.ERROR
            scope.setTag("table", tableName)
        }
    }

    private fun captureCaller(throwable: Throwable) = logCapturesCaller(throwable)
}

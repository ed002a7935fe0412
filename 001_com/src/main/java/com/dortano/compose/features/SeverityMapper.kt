/*
 * Translates Kermit severities into Sentry event levels and Sentry log levels with exhaustive when
 * expressions, exposed through two public wrappers around private mappers.
 */
package com.dortano.compose.features

import co.touchlab.kermit.Severity
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.log.SentryLogLevel

/*
 * Maps Kermit's [Severity] to the two Sentry log concepts:
 * - [SentryLevel] for breadcrumbs and events
 * - [SentryLogLevel] for structured telemetry logs
 */

private fun sentryLevelOf(severity: Severity): SentryLevel = when (severity) {
    // Verbose has no finer Sentry level, so it shares DEBUG with Debug.
    Severity.Verbose -> SentryLevel.DEBUG
    Severity.Debug -> SentryLevel.DEBUG
    Severity.Info -> SentryLevel.INFO
    Severity.Warn -> SentryLevel.WARNING
    Severity.Error -> SentryLevel.ERROR
    // Assert maps to the most severe level, FATAL.
    Severity.Assert -> SentryLevel.FATAL
}

private fun sentryLogLevelOf(severity: Severity): SentryLogLevel = when (severity) {
    Severity.Verbose -> SentryLogLevel.DEBUG
    Severity.Debug -> SentryLogLevel.DEBUG
    Severity.Info -> SentryLogLevel.INFO
    // The log-level enum calls its warning level WARN, unlike SentryLevel.WARNING.
    Severity.Warn -> SentryLogLevel.WARN
    Severity.Error -> SentryLogLevel.ERROR
    Severity.Assert -> SentryLogLevel.FATAL
}

fun toSentryLevel(severity: Severity): SentryLevel = sentryLevelOf(severity)

fun toSentryLogLevel(severity: Severity): SentryLogLevel = sentryLogLevelOf(severity)

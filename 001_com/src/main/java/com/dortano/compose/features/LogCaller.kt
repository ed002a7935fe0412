package com.dortano.compose.features

/** Where a log call was made: file, line and method, for the log's attributes. */
data class LogCaller(val fileName: String?, val lineNumber: Int, val method: String)

/** The first frame of [throwable]'s stack outside Kermit and the Sentry writer, i.e. the code that logged. */
internal fun logCapturesCaller(throwable: Throwable): LogCaller? =
    throwable.stackTrace
        .firstOrNull { frame ->
            !frame.className.startsWith("co.touchlab.kermit.") &&
                !frame.className.startsWith(KermitSentryWriter::class.java.name)
        }
        ?.let { LogCaller(it.fileName, it.lineNumber, "${it.className}.${it.methodName}") }
